/*
 * Reads an XML activation file through XmlFileBaseExt in one of two modes set just before each
 * read: checking whether an entry matches the application's product id and kind, or fetching that
 * entry's key. readContent walks the root's children, hands milerio_activation elements to the
 * mode's parser until the mode's flag is set, and skips the rest. Results live in the
 * productFound, activated and activationCode fields, which resetState clears; performSync proceeds
 * only when the external file holds a matching product.
 */
package com.milerio.license2;

import com.milerio.android.TApplication;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.storage.XmlFileBaseExt;
import com.milerio.commons.storage.XmlFileException;

import java.io.IOException;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads activations from an activation file
 */
public class ActivationFile extends XmlFileBaseExt
{

	private TApplication               application;
	/**
	 * Set before every read; readContent uses it to pick the element parser and to decide when to
	 * stop handling entries.
	 */
	private ActivationMode             mode;
	private boolean                    productFound;
	private boolean                    activated;
	private String                     activationCode;
	private String                     productName;

	private ActivationFile(TApplication application, String fileName, Logger2 logger)
	{
		super(application, fileName, "state_activation.pref", logger);

		this.application = application;
		this.productName = fileName;
	}

	/**
	 * resetState runs before initialize so the flags start cleared; initialize then applies the
	 * file name and replaces productName with the internal path.
	 */
	public static ActivationFile open(TApplication application, String fileName,
			Logger2 logger)
	{
		ActivationFile activationFile = new ActivationFile(application, fileName,
				logger);
		activationFile.resetState();
		activationFile.initialize(fileName);
		return activationFile;
	}

	@Override
	protected void resetState()
	{
		activated = false;
		productFound = false;
		activationCode = null;
		super.resetState();
	}

	public String getActivationCode()
	{
		return loadActivation(productName);
	}

	/**
	 * Returns null when no entry matched with a non-empty key or when the read failed; on failure
	 * the error text is stored as the root name instead of being thrown.
	 */
	public String loadActivation(String activationFileOrDirectory)
	{
		logMessage("LIC: MOASActivationFile.loadActivation: IN");
		String code = null;
		try
		{
			setMode(ActivationMode.MODE_GETACTIVATIONCODE);
			read(activationFileOrDirectory);
			if (isActivated())
			{
				code = getCachedCode();
				logFormatted("LIC: MOASActivationFile.loadActivation: code='%s'", maskCode(code));
			}
		}
		catch (XmlFileException ioe)
		{
			setRootName("Error occurred: " + ioe.getMessage() + "\n");
		}
		logMessage("LIC: MOASActivationFile.loadActivation: OUT");
		return code;
	}

	@Override
	protected SyncState performSync() throws IOException
	{
		// A read error or a missing match makes findProduct return false, so the file is reported
		// NotSynchronized and the base sync does not run.
		if (findProduct(getExternalPath()))
		{
			return super.performSync();
		}
		logMessage(
				"LIC: MOASActivationFile.synchronizeFile: activation file NOT synchronized.");
		return SyncState.NotSynchronized;
	}

	/**
	 * Reads the file in MODE_FINDPRODUCT; read errors are logged and yield false.
	 */
	private boolean findProduct(String activationFileOrDirectory)
	{
		logMessage("LIC: MOASActivationFile.findProduct: IN");
		boolean found = false;
		try
		{
			setMode(ActivationMode.MODE_FINDPRODUCT);
			read(activationFileOrDirectory);
			found = isProductFound();
			logFormatted("LIC: MOASActivationFile.findProduct: bProductFound='%b'",
					found);
		}
		catch (XmlFileException ioe)
		{
			String message = "Error occurred: " + ioe.getMessage() + "\n";
			setRootName(message);
			logMessage("LIC: " + message);
		}
		logMessage("LIC: MOASActivationFile.findProduct: OUT");
		return found;
	}

	/**
	 * @see com.milerio.commons.storage.XmlFileBaseExt#readContent(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	@SneakyThrows
	protected void readContent(XmlPullParser parser)
	{
		logMessage("LIC: MOASActivationFile.parseRoot: IN");
		boolean end = false;
		try
		{
			// END_DOCUMENT is tested before next() so a file that ends early leaves the loop;
			// children are consumed by skipElement, so the first END_TAG seen here stops parsing.
			int eventType = parser.getEventType();
			while (!end)
			{
				if (eventType == XmlPullParser.END_DOCUMENT)
				{
					// Unexpected EOF
					break;
				}

				eventType = parser.next();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						// Maps the tag name through the codes registered in initialize().
						int code = lookupRootCode(parser);
						ActivationMode mode = getMode();
						// Code 1 is milerio_activation. Once the mode's goal is met, later
						// activation entries are skipped, so the first match wins.
						if (code == 1 && !isModeSatisfied(mode))
						{
							switch (mode)
							{
								case MODE_FINDPRODUCT:
									parseActivationForProduct(parser);
									break;

								default:
									parseActivation(parser);
									break;
							}
							logMessage(
									"LIC: MOASActivationFile.parseRoot: tag 'activation' found");
							break;
						}

						// Other tag or mode already satisfied => skip
						skipElement(parser);
						logMessage("LIC: MOASActivationFile.parseRoot: other tag found");
						break;

					case XmlPullParser.END_TAG:
						end = true;
						break;

					default:
						break;
				}
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			// Parser and I/O errors are rethrown as XmlFileException, the type loadActivation and
			// findProduct catch around read(); @SneakyThrows lets this override throw without a
			// throws clause.
			throw new XmlFileException(e.getMessage(), e);
		}
		logMessage("LIC: MOASActivationFile.parseRoot: OUT");
	}

	/**
	 * Missing or non-numeric attributes fall back to product 0 and kind 1, e.g. product="12"
	 * kind="x" reads as 12 and 1. Only a product and kind matching the application together with a
	 * non-empty key sets activated, so after an empty key later entries are still examined.
	 */
	private void parseActivation(XmlPullParser parser)
	{
		logMessage("LIC: MOASActivationFile.parseActivation: IN");

		// Get product number
		int nProduct = 0;
		try
		{
			String productValue = getAttribute(parser, "product", "0");
			nProduct = Integer.parseInt(productValue);
		}
		catch (NumberFormatException nfe)
		{
			// Invalid number
		}
		logFormatted("LIC: MOASActivationFile.parseActivationForProduct: product=%d",
				nProduct);

		// Get product kind
		int nKind = 1;
		try
		{
			String kindValue = getAttribute(parser, "kind", "1");
			nKind = Integer.parseInt(kindValue);
		}
		catch (NumberFormatException nfe)
		{
			// Invalid number
		}
		logFormatted("LIC: MOASActivationFile.parseActivation: nKind=%d", nKind);

		if (nProduct == application.getProductId() && nKind == application.getProductKind())
		{
			// This is the activation we are searching for
			String code = getAttribute(parser, "key", "");
			logFormatted("LIC: MOASActivationFile.parseActivation: code='%s'", maskCode(code));
			if (code.length() > 0)
			{
				// There is an activation code
				logMessage("LIC: MOASActivationFile.parseActivation: activation found");
				setActivated(true);
				setCachedCode(code);
			}
		}

		// Skip to end of tag
		skipElement(parser);

		logMessage("LIC: MOASActivationFile.parseActivation: OUT");
	}

	/**
	 * Uses the same matching as parseActivation, but a match sets productFound whatever the key,
	 * since this mode needs no code.
	 */
	private void parseActivationForProduct(XmlPullParser parser)
	{
		logMessage("LIC: MOASActivationFile.parseActivationForProduct: IN");

		// Get product number
		int nProduct = 0;
		try
		{
			String productValue = getAttribute(parser, "product", "0");
			nProduct = Integer.parseInt(productValue);
		}
		catch (NumberFormatException nfe)
		{
			// Invalid number
		}
		logFormatted("LIC: MOASActivationFile.parseActivationForProduct: product=%d",
				nProduct);

		// Get product kind
		int nKind = 1;
		try
		{
			String kindValue = getAttribute(parser, "kind", "1");
			nKind = Integer.parseInt(kindValue);
		}
		catch (NumberFormatException nfe)
		{
			// Invalid number
		}
		logFormatted("LIC: MOASActivationFile.parseLicenses: nKind=%d", nKind);

		if (nProduct == application.getProductId() && nKind == application.getProductKind())
		{
			// this is product we are looking for
			setProductFound(true);
			logMessage("LIC: MOASActivationFile.parseActivationForProduct: product found");
		}

		// Skip to end of tag
		skipElement(parser);

		logMessage("LIC: MOASActivationFile.parseActivationForProduct: OUT");
	}

	@Override
	protected double getAppVersion()
	{
		return 1.0;
	}

	@Override
	protected int getRootCode()
	{
		// 0 is the code initialize() registers for activation_file.
		return 0;
	}

	/**
	 * MODE_INVALID is never satisfied, so in that mode every activation entry reaches
	 * parseActivation.
	 */
	private boolean isModeSatisfied(ActivationMode mode)
	{
		boolean bResult = false;
		switch (mode)
		{
			case MODE_FINDPRODUCT:
				bResult = isProductFound();
				break;
			case MODE_GETACTIVATIONCODE:
				bResult = isActivated();
				break;
			default:
				break;
		}
		return bResult;
	}

	@Override
	protected void initialize()
	{
		// root nodes
		registerCode("activation_file", 0);

		// activation
		registerCode("milerio_activation", 1);

	}

	/**
	 * Gets the activation code
	 */
	private String getCachedCode()
	{
		return activationCode;
	}

	/**
	 * Sets the cached activation code
	 */
	private void setCachedCode(String sCode)
	{
		activationCode = sCode;
	}

	/**
	 * Hides the activation code in log output
	 */
	private static String maskCode(String sCode)
	{
		// Null and empty codes pass through unmasked, so the log still shows that no code was
		// present; anything else prints as ****.
		return sCode == null || sCode.length() == 0 ? sCode : "****";
	}

	public boolean isActivated()
	{
		return activated;
	}

	private void setActivated(boolean bActivatedValue)
	{
		activated = bActivatedValue;
	}

	public boolean isProductFound()
	{
		return productFound;
	}

	private void setProductFound(boolean value)
	{
		productFound = value;
	}

	public String getProductName()
	{
		return productName;
	}

	/**
	 * Initializes the content of the activation file.
	 * 
	 * @param path Path or file name of the activation file
	 */
	private void initialize(String path)
	{
		// productName starts as the constructor's fileName and is replaced here by the internal
		// path, which getActivationCode reads from.
		applyFileName(path);
		productName = getInternalPath();
	}

	private ActivationMode getMode()
	{
		return mode;
	}

	private void setMode(ActivationMode newMode)
	{
		mode = newMode;
	}

	public boolean isSynchronized()
	{
		return hasAnyFile();
	}

	private enum ActivationMode
	{
		/** no mode selected */
		MODE_INVALID,
		/** mode is search for activation code */
		MODE_GETACTIVATIONCODE,
		/** mode is search for product in activation file */
		MODE_FINDPRODUCT
	}

}
