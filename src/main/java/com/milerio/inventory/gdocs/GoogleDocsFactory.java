/*
 * Builds at most one GoogleDocsSource per factory, on first request, from the account and folder
 * names passed to the constructor. create and openSource both return that cached instance, so
 * every caller of one factory shares the same source and its state.
 */
package com.milerio.inventory.gdocs;

import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.ItemSourceFactory;

public class GoogleDocsFactory implements ItemSourceFactory
{
	private String folderName;
	private String accountName;

	private GoogleDocsSource source;

	@Override
	public ItemSource create(boolean open)
	{
		return openSource(open);
	}

	protected GoogleDocsFactory()
	{

	}

	public GoogleDocsFactory(String accountName, String folderName)
	{
		this.folderName = folderName;
		this.accountName = accountName;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public GoogleDocsSource sourceInstance()
	{
		// A factory made with the protected no-argument constructor reaches this point with null
		// account and folder names.
		if (source == null)
		{
			source = new GoogleDocsSource(accountName, folderName);
		}
		return source;
	}

	public GoogleDocsSource openSource(boolean allowExclusiveAccess)
	{
		// the access mode is ignored; the shared source instance is returned
		return sourceInstance();
	}
}
