/*
 * Pairs the label shown in a single-choice list with the option value it stands for. Neither field
 * is checked.
 */
package com.galvovex.apabi.reader.view.reusable;

/**
 * One entry of a single-choice list: the text shown and the option it stands for.
 */
public class ChoiceDataDef
{
	public String showingStr;
	public String optionStr;

	public ChoiceDataDef(String showingStr, String optionStr)
	{
		this.showingStr = showingStr;
		this.optionStr = optionStr;
	}
}
