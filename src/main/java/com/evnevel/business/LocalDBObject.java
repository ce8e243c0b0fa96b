/*
 * Contract for records kept in the local database: a key, plus save and delete methods that return
 * a result and may throw.
 */
package com.evnevel.business;

public interface LocalDBObject
{
	public int getPrimaryKey();
	public boolean save()
		throws Exception;
	public boolean delete()
		throws Exception;
}
