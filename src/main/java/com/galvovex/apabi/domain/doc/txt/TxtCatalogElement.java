/*
 * A serializable title-and-offset record; getOffset returns the public pos field, and the fixed
 * serialVersionUID keeps serialized forms readable while the fields stay the same.
 */
package com.galvovex.apabi.domain.doc.txt;

import java.io.Serializable;

/**
 * One chapter of a TXT book: its title and the byte offset of the title line in the file.
 */
public class TxtCatalogElement implements Serializable {

	private static final long serialVersionUID = 3161437785416383702L;

	public String title;
	public long pos;

	public TxtCatalogElement(String title, long pos) {
		this.title = title;
		this.pos = pos;
	}

	public String getTitle() {
		return title;
	}

	public long getOffset() {
		return pos;
	}
}
