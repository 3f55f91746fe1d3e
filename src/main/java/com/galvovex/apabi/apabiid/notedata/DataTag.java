/*
 * Names three annotation fields as string tags: annotation id, annotation type and edit flag.
 */
package com.galvovex.apabi.apabiid.notedata;

public class DataTag
{

    public static final String ANNOTATION_ID   = "AnnoID";
    
    public static final String ANNOTATION_TYPE  = "AnnoType";

    public static final String EDIT_FLAG       = "EditFlag";


}
