/*
 * License whose type and expiration are fixed at construction and whose payload is a plain
 * settable field; validate never calls the listener and returns false, which the License contract
 * treats as validation being impossible or disabled.
 */
package com.milerio.license;

/**
 * A license with a fixed type and expiration date.
 */
public class FixLicense implements License<Object>
{
	private Object payload;
	private long expiration;
	private int type;

	public FixLicense (int type, long expiration)
	{
		this.type = type;
		this.expiration = expiration;
	}

	@Override
	public void setPayload(Object payload)
	{
		this.payload = payload;
	}

	@Override
	public Object getPayload()
	{
		return payload;
	}
	
	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public long getExpiration()
	{
		return expiration;
	}

	@Override
	public String toString()
	{
		return "Fix license ("+type+","+expiration+","+payload+")";
	}

	@Override
	public boolean validate(ValidationListener listener)
	{
		return false;
	}

	@Override
	public void release()
	{
	}

}
