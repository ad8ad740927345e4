package com.milerio.commons.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.milerio.commons.logger.Logger2;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * <p>
 * This class encapsulates the methods to read and write xml files. The xml
 * files are read using an xmlpull parser and written using the xmlpull
 * serializer.
 * </p>
 * <p>
 * This class supports the use of registered codes for the element names.
 * These names can be registered using the {@link #registerCode(String, int)}
 * method.
 * </p>
 * <p>
 * There are some abstract methods that need to be implemented by concrete
 * classes.
 * </p>
 */
public abstract class XmlFileBase {

    /**
     * Only one of reader or writer is open for each run; closeStreams() closes whichever is set.
     */
    private InputStreamReader reader;

    private OutputStreamWriter writer;

    private XmlPullParser parser;

    private XmlSerializer serializer;

    private double version;

    private String rootName;

    /**
     * Both maps are replaced at the start of every read and write run, so initialize() must
     * register the codes again each time.
     */
    private Map<String, Integer> nameToCode;

    private Map<Integer, String> codeToName;

    /**
     * Variable to hold access to the logger.
     */
    protected Logger2 logger;

    /**
     * Constructor of the class.
     * 
     * @param logger
     *            a logger object
     */
    protected XmlFileBase(final Logger2 logger) {
        this.logger = logger;
        resetState();

    }

    /**
     * Method to read the content of a xml file.
     * 
     * @param filePath
     *            the path of the file.
     * @throws XmlFileException
     *             if the file cannot be read
     */
    protected void read(final String filePath) throws XmlFileException {
        try {
            initRead(filePath);
            // The streams are closed even when parsing fails; a failure on close can replace the
            // first exception.
            parseXml(filePath);
        } finally {
            closeStreams();
        }
    }

	/**
	 * Method to write the xml through a writer to a file given by some name.
	 * 
	 * @param filePath
	 *            the path of the file to write into.
	 * @throws XmlFileException
	 *             if the file cannot be written
	 */
    protected void write(final String filePath) throws XmlFileException {
        try {
            initWrite(filePath);
            writeXml(filePath);
        } finally {
            closeStreams();
        }
    }

    /**
     * Method to initialize all values previously to a read run.
     * 
     * @param filePath
     *            the path name of the file to read from.
     * @throws XmlFileException
     *             if the file cannot be read
     */
    protected void initRead(final String filePath) throws XmlFileException {
        logFormatted("XMLFileBase.initRead: IN; file ='%s'", filePath);
        // New maps must come before initialize(), which registers codes into them.
        nameToCode = new HashMap<String, Integer>();
        codeToName = new HashMap<Integer, String>();
        initialize();
        // Clears the version and root name from the last run; any of them set by initialize() is
        // lost.
        resetState();
        try {
            reader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8);
            logMessage("XMLFileBase.initRead: reader created'");
        } catch (final FileNotFoundException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            // The parser reads through a buffer wrapped around the reader, and only the reader is
            // closed later.
            parser.setInput(new BufferedReader(reader));
            logMessage("XMLFileBase.initRead: XML reader initialized'");
        } catch (final XmlPullParserException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
    }

	/**
	 * Method to initialize all values previously to a write run.
	 * 
	 * @param filePath
	 *            the path name of the file that should be written.
	 * @throws XmlFileException
	 *             if the file cannot be read
	 */
    protected void initWrite(final String filePath) throws XmlFileException {
        logFormatted("XMLFileBase.initWrite: IN; file ='%s'", filePath);
        nameToCode = new HashMap<String, Integer>();
        codeToName = new HashMap<Integer, String>();
        initialize();
        resetState();
        try {
            writer = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8);
            logMessage("XMLFileBase.initWrite: writer created'");
        } catch (final IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            serializer = factory.newSerializer();
            // Output goes through a BufferedWriter; writeXml() flushes the serializer so the
            // buffer is emptied before the file writer closes.
            serializer.setOutput(new BufferedWriter(writer));
            logMessage("XMLFileBase.initWrite: XML writer initialized'");
        } catch (IOException | XmlPullParserException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
    }

    /**
     * Close files if any was opened.
     * 
     * @throws XmlFileException 
     *     if an error occured while closing the stream
     */
    private void closeStreams() throws XmlFileException {
        try {
            // A failure closing the reader skips closing the writer.
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            logMessage("XMLFileBase.cleanup: file closed'");
        } catch (final IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
    }

    /**
     * Method to reset the state of the object.
     */
    protected void resetState() {
        reader = null;
        writer = null;
        parser = null;
        serializer = null;
        version = 0.0;
        rootName = "";
    }

    /**
     * The main method for parsing the xml file.
     * 
     * @param filePath
     *            the path of the file
     */
    @SneakyThrows
    protected void parseXml(final String filePath) {

        logMessage("XMLFileBase.parseXml: IN");

        try {
            // Every START_TAG event is handed on, so readContent() must take in the whole element,
            // e.g. with skipElement(); otherwise nested tags are also checked as the root.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    checkRoot(filePath);
                    readContent(parser);
                }
                eventType = parser.next();
            }
        } catch (final XmlPullParserException | IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
        logMessage("XMLFileBase.parseXml: OUT");
    }

    /**
     * Method to check the root element of the xml file.
     * 
     * @param filePath
     *            the path of the file
     */
    @SneakyThrows
    protected void checkRoot(final String filePath) {
        // An unregistered root name gives -1, which fails unless getRootCode() is -1.
        if (lookupRootCode(parser) != getRootCode()) {
            throw new XmlFileException("The file '" + filePath
                    + "' does not have a valid format.");
        }
        logMessage("XMLFileBase.checkRoot: Root found");

        // check if the file has a version that is compatible to the
        // application version
        if (!checkVersion(parser)) {
            throw new XmlFileException(
                    "Version of XML file is not valid for application.\n" +
                            "(Application: '" + getAppVersion() + "', File: '"
                            + getVersion() + "')");
        }
        logMessage("XMLFileBase.checkRoot: version ok");
    }

    /**
     * Method to write the xml content to a file given by filePath.
     * 
     * @param filePath
     *            the path of the xml output file
     * @throws XmlFileException
     *             if an {@link IOException} occurred
     */
    protected void writeXml(final String filePath) throws XmlFileException {
        logMessage("XMLFileBase.writeXml: IN");
        try {
            serializer.startDocument("UTF-8", null);
            // Null when the root code is not registered in initialize().
            String rootName = nameForCode(getRootCode());
            serializer.startTag(null, rootName);
            // Writes the app version, which checkVersion() reads back on the next read.
            serializer.attribute(null, "version", String.valueOf(getAppVersion()));
            writeContent(serializer);
            serializer.endTag(null, rootName);
            serializer.endDocument();
            serializer.flush();
        } catch (IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
        logMessage("XMLFileBase.writeXml: OUT");
    }

    /**
     * Method to skip the content of an element without entering it.
     * 
     * @param parser
     *            a pull parser
     */
    @SneakyThrows
    protected void skipElement(final XmlPullParser parser) {
        // Start on the element's START_TAG; returns once its END_TAG is read, which leaves depth
        // at -1.
        try {
            boolean done = false;
            int eventType = parser.getEventType();

            int depth = 0;
            while (!done && (eventType != XmlPullParser.END_DOCUMENT)) {
                eventType = parser.next();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    if (depth < 0) {
                        done = true;
                    }
                    break;
                default:
                }
            }
        } catch (final XmlPullParserException | IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
    }

    /**
     * @param parser
     *            a pull parser
     * @return true, if the version in the file is valid
     */
    protected boolean checkVersion(final XmlPullParser parser) {
        try {
            String versionStr = getAttribute(parser, "version", "0");
            // A missing attribute gives "0" and text that is not a number gives 0.0, and both fail
            // unless the app version is below 1.
            setVersion(Double.parseDouble(versionStr));
        } catch (final NumberFormatException e) {
            setVersion(0.0);
        }

        // check file version number
        return ((int) getVersion() >= (int) getAppVersion());
    }

    /**
     * Retrieves the registered code for the name of the current element.
     * 
     * @param parser
     *            the xml pull parser instance
     * @return number used for name, or -1 if the name is not registered.
     */
    protected int lookupRootCode(final XmlPullParser parser) {
        Integer code = nameToCode.get(parser.getName());
        if (code == null) {
            return -1;
        }
        return code.intValue();
    }

    /**
     * Method to return the name for a code.
     * 
     * @param code
     *            the code related to the name
     * @return the name registered for the code
     */
    protected String nameForCode(final int code) {
        return codeToName.get(code);
    }

    /**
     * Retrieves the attribute with the given name. If not found defaultValue
     * String is returned.
     * 
     * @param parser
     *            an XML pull parser holding the element
     * @param attributeName
     *            name of the attribute
     * @param defaultValue
     *            default if attribute is not found
     * @return attribute value of attributeName
     */
    protected String getAttribute(final XmlPullParser parser,
            final String attributeName, final String defaultValue) {

        String value = parser.getAttributeValue(null, attributeName);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Method to register names corresponding to codes.
     * 
     * @param name
     *            the name of the element
     * @param code
     *            the codes
     */
    protected void registerCode(final String name, final int code) { 
        // A name or code given twice replaces the old entry on its own side only, which can leave
        // the two maps out of step.
        nameToCode.put(name, code);
        codeToName.put(code, name);
    }

    // ------------- Abstract methods ------------------------------
    /**
     * Method to read the content of the current element.
     * 
     * @param parser
     *            an xml pull parser
     */
    protected abstract void readContent(final XmlPullParser parser);

    /**
     * Method called before each read or write run to initialize the content.
     */
    protected abstract void initialize();

    /**
     * return the root code of the file.
     * 
     * @return the root code.
     */
    protected abstract int getRootCode();

    /**
     * @return the app version
     */
    protected abstract double getAppVersion();

    /**
     * Method to write the content of the root element. Writes nothing by default.
     * 
     * @param serializer
     *            the serializer used to write the xml content.
     * @throws XmlFileException
     *             if writing the to the stream fails
     */
    protected void writeContent(final XmlSerializer serializer) throws XmlFileException {
    }

    // ------------- Getter/Setter ---------------------------------
    /**
     * @return Returns the version.
     */
    public double getVersion() {
        return version;
    }

    /**
     * @param version
     *            The version to set.
     */
    protected void setVersion(final double version) {
        this.version = version;
    }

    /**
     * @return Returns the rootName.
     */
    public String getRootName() {
        return rootName;
    }

    /**
     * @param rootName
     *            The rootName to set.
     */
    protected void setRootName(final String rootName) {
        this.rootName = rootName;
    }

    /**
     * Method to log a String to the logger.
     * 
     * @param msg
     *            the message to log
     */
    public void logMessage(final String msg) {
        if (logger != null) {
            logger.trace(msg);
        }
    }

    /**
     * Method to log a formated String using optional arguments.
     * 
     * @param format
     *            the format pattern
     * @param args
     *            the required arguments used in pattern
     */
    public void logFormatted(final String format, final Object... args) {
        if (logger != null) {
            logger.trace(format, args);
        }
    }

    /**
     * log a warning message.
     * 
     * @param msg
     *            the warning message
     * @param args
     *            the arguments used in the message
     */
    public void logWarning(final String msg, final Object... args) {
        if (logger != null) {
            logger.warn(msg, args);
        }
    }

}
