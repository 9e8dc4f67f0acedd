/*
 * Caption entry ordered by sync time and then by class number, so sorting a list puts its captions
 * in time order.
 */
package com.zaldeno.htmlparser;

public class CaptionItem implements Comparable <Object>
{
	public String mCaption;
	public long mSync;
	public int mClass;

	@Override
	public int compareTo(Object another)
	{
		// Any object that is not a CaptionItem makes this item compare as smaller.
		int nRet = (-1);
		if (another instanceof CaptionItem)
		{
			CaptionItem Caption = (CaptionItem)another;
			if (mSync < Caption.mSync)
			{
				nRet = (-1);
			} 
			else if (mSync > Caption.mSync)
			{
				nRet = 1;
			}
			else
			{
				// Equal times fall back to mClass; equal class as well gives 0.
				if (mClass < Caption.mClass)
				{
					nRet = (-1);
				} 
				else if (mClass > Caption.mClass)
				{
					nRet = 1;
				}
				else
				{
					nRet = 0;
				}
			}
		}
		return nRet;
	}

	

}
