/*
 * Holds an id, a field, an option and a multiple-selection flag, which are read only through
 * getters; the class declares no setters or constructor.
 */
package org.valnefen.planningcenterapi.nodes;

public class SongProperty
{
	private int id;
	private String field;
	private boolean field_allows_multiple_selections;
	private String option;
	
	public int getId()
	{
		return id;
	}
	public String getField()
	{
		return field;
	}
	public boolean isField_allows_multiple_selections()
	{
		return field_allows_multiple_selections;
	}
	public String getOption()
	{
		return option;
	}
}
