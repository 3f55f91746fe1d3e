/*
 * Private fields for an annotation's edit flag, numeric type and numeric id, with no methods that
 * read or set them.
 */
package com.galvovex.apabi.apabiid.notedata;

public   class EditAnnotation
{
    private String editFlag;
    
    private int annoType;
    
    private int annoID;
}
