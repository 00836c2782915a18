/*
 * Turns an agent's XML response string into an AgentResponse by feeding it through one SAX parser
 * and one AgentResponseParserHandler. Both are built once in the constructor and reused on every
 * call. parse first points the handler at the response and progress monitor, then streams the
 * string through the parser, so the handler's events fill that response. setCmdTag and reset only
 * pass through to the same handler, so its state carries from one call to the next until reset.
 * The constants give the element names, attribute names and property keys used in the agent's
 * command and response XML.
 */
package com.draleto.heapdetective.client.xml;

import com.draleto.heapdetective.client.AgentResponse;
import com.draleto.heapdetective.ui.AgentProgressMonitor;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AgentResponseParser {
    /**
     * Unlike the names below, this is a full tag literal with angle brackets, not a bare element
     * or attribute name.
     */
    public static final String XML_COMMAND_ABORT = "<ABORT>";
    public static final String XML_RESP_REJECT = "REJECT";

    /**
     * Element names used in commands sent to the agent.
     */
    public static final String XML_ELMT_COMMAND_START = "aphd-cmd";
    public static final String XML_ELMT_COMMAND = "cmd";
    public static final String XML_ELMT_TYPE = "type";

    /**
     * Element names expected inside an agent response.
     */
    public static final String XML_ELMT_RESPONSE_START = "aphd-resp";
    public static final String XML_ELMT_STATUS = "status";
    public static final String XML_ELMT_LAST = "last";
    public static final String XML_ELMT_ERROR = "error";
    public static final String XML_ELMT_PROP = "prop";
    public static final String XML_ELMT_SNAPSHOT = "snapshot";
    public static final String XML_ELMT_CLASS = "class";
    public static final String XML_ELMT_IFACE = "iface";
    public static final String XML_ELMT_THREAD = "thread";
    public static final String XML_ELMT_METHOD = "mthd";
    public static final String XML_ELMT_MTHD_LVAR = "lvar";
    public static final String XML_ELMT_FIELD = "field";
    public static final String XML_ELMT_OBJ = "obj";
    public static final String XML_ELMT_ARRAY_OBJ = "arrayobj";
    public static final String XML_ELMT_REF = "ref";
    public static final String XML_ELMT_METRICS = "metrics";

    /**
     * Property keys for runtime and snapshot figures, kept apart from the element and attribute
     * names.
     */
    public static final String XML_PROP_SUMMARY_TIME = "rt-time";
    public static final String XML_PROP_TOTAL_CPUS = "cpus";
    public static final String XML_PROP_TOTAL_HEAP_SIZE = "total-heap";
    public static final String XML_PROP_MAX_HEAP_SIZE = "max-heap";
    public static final String XML_PROP_FREE_HEAP_SIZE = "free-heap";
    public static final String XML_PROP_TOTAL_CLASSES = "total-classes";
    public static final String XML_PROP_TOTAL_THREADS = "total-threads";
    public static final String XML_PROP_SNAPSHOT_TIME = "ss-time";
    public static final String XML_PROP_SNAPSHOT_DUR = "ss-dur";
    public static final String XML_PROP_TOTAL_ROOTS = "total-roots";
    public static final String XML_PROP_TOTAL_OBJS = "total-objs";
    public static final String XML_PROP_TOTAL_REFS = "total-refs";

    /**
     * Attribute names read from response elements.
     */
    public static final String XML_ATTR_NAME = "name";
    public static final String XML_ATTR_VALUE = "value";
    public static final String XML_ATTR_MSG = "msg";
    public static final String XML_ATTR_CLASS_TAG = "clstag";
    public static final String XML_ATTR_DEF_CLASS = "defclass";
    public static final String XML_ATTR_SUPER_TAG = "sprclstag";
    public static final String XML_ATTR_METHOD_TAG = "mthdtag";
    public static final String XML_ATTR_FIELD_TAG = "fldtag";
    public static final String XML_ATTR_THREAD_TAG = "thrdtag";
    public static final String XML_ATTR_SIGNATURE = "sig";
    public static final String XML_ATTR_SIZE = "size";
    public static final String XML_ATTR_LENGTH = "len";
    public static final String XML_ATTR_INDEX = "index";
    public static final String XML_ATTR_STATE = "state";
    public static final String XML_ATTR_THREAD_ID = "tid";
    public static final String XML_ATTR_SLOT = "slot";
    public static final String XML_ATTR_DEPTH = "depth";
    public static final String XML_ATTR_FIELD_CNT = "fields";
    public static final String XML_ATTR_MTHD_CNT = "methods";
    public static final String XML_ATTR_LVAR_CNT = "lvars";
    public static final String XML_ATTR_KIND = "kind";
    public static final String XML_ATTR_TAG = "tag";
    public static final String XML_ATTR_REF_TAG = "reftag";
    public static final String XML_ATTR_REF_CLASS_TAG = "refclstag";
    public static final String XML_ATTR_TOTAL_INST = "totalinst";
    public static final String XML_ATTR_TOTAL_SIZE = "totalsize";
    public static final String XML_ATTR_HEAP_ROOT = "heaproot";

    /**
     * These three are created once and shared by every parse call, so one instance can only run
     * one parse at a time.
     */
    private SAXParserFactory parserFactory;
    private SAXParser theParser;
    private AgentResponseParserHandler xmlHandler;

    public AgentResponseParser () throws ParserConfigurationException, SAXException {
        // External entities are switched off on the factory before newSAXParser, because a feature
        // only applies to parsers created after it is set; an unsupported feature makes the
        // constructor throw.
        this.parserFactory = SAXParserFactory.newInstance();
        // agent responses never need external entities
        this.parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        this.parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        this.theParser = parserFactory.newSAXParser();
        this.xmlHandler = new AgentResponseParserHandler();
    }

    /**
     * The handler must have its response and monitor before parsing, since it receives the SAX
     * events while the parse runs. The whole response is held in memory as a String. Malformed
     * XML, or an exception raised inside the handler, comes back to the caller as SAXException.
     */
    public void parse(AgentResponse resp, String xmlResp, AgentProgressMonitor progressMon) throws SAXException, IOException {
        xmlHandler.setResponse(resp);
        xmlHandler.setProgressMonitor(progressMon);
        this.theParser.parse(new InputSource(new StringReader(xmlResp)), xmlHandler);
    }

    /**
     * Only forwards the tag to the shared handler.
     */
    public void setCmdTag(long cmdTag) {
        xmlHandler.setCmdTag(cmdTag);
    }

    /**
     * Clears the shared handler's state through its own reset, so that earlier calls do not carry
     * into the next parse.
     */
    public void reset() {
        xmlHandler.reset();
    }
}
