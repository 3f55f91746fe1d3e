/*
 * Checks ConstantHolder's group id rules. The local and download groups are valid but protected
 * from deletion. A user group's id is valid and deletable. The values 0 and -1 are invalid.
 */
package com.galvovex.apabi.reader.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstantHolderTest {

	@Test
	public void localAndDownloadAreValidButNotDeletable() {
		ConstantHolder holder = ConstantHolder.getInstance();
		long local = holder.getLocalGroupId();
		long download = holder.getDownloadGroupId();
		// a group the user adds gets ReaderDatabase.getUniqueId(), the time in milliseconds
		long userGroup = System.currentTimeMillis();

		assertNotEquals(local, download);
		assertTrue(holder.isValidGroupId(local));
		assertTrue(holder.isValidGroupId(download));
		assertTrue(holder.isValidGroupId(userGroup));
		// Validity alone does not allow deletion: both built-in ids pass isValidGroupId yet are
		// refused here.
		assertFalse(holder.isDeletableGroup(local));
		assertFalse(holder.isDeletableGroup(download));
		assertTrue(holder.isDeletableGroup(userGroup));
		// 0: GroupRecord not set; -1: no current group stored
		assertFalse(holder.isValidGroupId(0));
		assertFalse(holder.isValidGroupId(-1));
		assertFalse(holder.isDeletableGroup(-1));
	}
}
