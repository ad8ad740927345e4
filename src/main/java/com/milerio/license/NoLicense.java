/*
 * License standing for no license: the payload setter casts to String and hands the value to
 * storePayload, which keeps nothing, so getPayload always yields null. validate reports the type
 * to the listener, which must be non-null, then returns true.
 */
package com.milerio.license;

/**
 * A license that represents the absence of a license.
 */
public class NoLicense implements License
{

	private int type;
	
	@Override
	public void setPayload(Object payload)
	{
		storePayload((String) payload);
	}

	@Override
	public Object getPayload()
	{
		return loadPayload();
	}

	public NoLicense(int type)
	{
		this.type = type;
	}

	@Override
	public boolean validate(ValidationListener listener)
	{
		listener.onValidation(this, "No license (type "+type+")", null);			
		return true;
	}

	@Override
	public int getType()
	{
		return type;
	}
	
	public String loadPayload()
	{
		return null;
	}

	public void storePayload(String payload)
	{
		
	}
	
	@Override
	public long getExpiration()
	{
		return -2;
	}

	@Override
	public void release()
	{
	}

}
