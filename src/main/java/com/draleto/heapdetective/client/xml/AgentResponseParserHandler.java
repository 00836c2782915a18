/*
 * Builds agent command results from a SAX stream of agent response XML. startElement sends each
 * element by name to a process method, which fills the AgentResponse given through setResponse. A
 * command element picks the current result, and the status, error and property elements after it
 * go to that result. Class, method, object and reference elements fill the snapshot result, with
 * curClassInfo and curMthdInfo carrying the enclosing class and method to nested field, method and
 * local-variable elements. Objects, classes and threads are found again by hexadecimal tag, so
 * they must arrive before the references that name them. Callers set the response, progress
 * monitor and command tag, and call reset before a new request.
 */
package com.draleto.heapdetective.client.xml;

import com.draleto.heapdetective.client.AgentCommandType;
import com.draleto.heapdetective.client.AgentResponse;
import com.draleto.heapdetective.client.AgentResult;
import com.draleto.heapdetective.client.AgentRuntimeResult;
import com.draleto.heapdetective.client.AgentSnapshotResult;
import com.draleto.heapdetective.client.AgentSystemPropsResult;
import com.draleto.heapdetective.client.ResponseTagMismatchException;
import com.draleto.heapdetective.jvm.JvmArrayElmtHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmArrayHeapObjectInfo;
import com.draleto.heapdetective.jvm.JvmClassInfo;
import com.draleto.heapdetective.jvm.JvmFieldHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmFieldInfo;
import com.draleto.heapdetective.jvm.JvmHeapObjectInfo;
import com.draleto.heapdetective.jvm.JvmHeapReferenceInfo;
import com.draleto.heapdetective.jvm.JvmHeapReferenceKind;
import com.draleto.heapdetective.jvm.JvmIndexHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmLocalHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmMethodInfo;
import com.draleto.heapdetective.jvm.JvmMethodLocalVarInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;
import com.draleto.heapdetective.jvm.JvmThreadInfo;
import com.draleto.heapdetective.ui.AgentProgressMonitor;

import java.util.concurrent.CancellationException;

import javax.swing.JOptionPane;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AgentResponseParserHandler extends DefaultHandler 
{
	/**
	 * Enclosing class and method for nested field, method and local-variable elements; set when
	 * those elements open, cleared by endElement when they close.
	 */
	protected JvmClassInfo curClassInfo = null;
	protected JvmMethodInfo curMthdInfo = null;
	
	/**
	 * Result that status, error and property elements go to; null before any command element or
	 * after an unknown command name. runtimeRes keeps this document's RUNTIME result so that a
	 * snapshot result created later in the same document can take its class and thread totals.
	 */
	protected AgentResult curResult = null;
	protected AgentRuntimeResult runtimeRes = null;
	protected AgentResponse response = null;
	protected AgentProgressMonitor progressMon = null;
	

	/**
	 * Count of reference elements since the last class element; drives the reference progress
	 * percentage and the progress text chosen at a response start.
	 */
	protected long numHeapRefs;

	/**
	 * Choice from the heap-size dialog: -1 after reset means not yet decided, 0 means full
	 * analysis, 1 means summarize only, which drops object elements and reference links, and 2
	 * cancels. It stays set across documents until reset.
	 */
	protected int skipObjsRefs;
	protected int totalHeapObjs;
	protected int totalHeapRefs;
	
	/**
	 * Tag the response must carry; 0 turns the check off.
	 */
	protected long cmdTag;
	/**
	 * Dialog choices; their indexes are the values stored in skipObjsRefs.
	 */
	protected String[] processChoices = {
		"Yes, Do Full Analysis", 
        "Yes, But Just Summarize Usage",
        "No, Cancel Snapshot"
        };
	
	public AgentResponseParserHandler()
	{
	}
	
	public void setResponse(AgentResponse response) {
		this.response = response;
	}
	
	public void setProgressMonitor(AgentProgressMonitor progressMon) {
		this.progressMon = progressMon;
	}
	

	public void setCmdTag(long cmdTag) {
		this.cmdTag = cmdTag;
	}

	/**
	 * Must run before a new request, since startDocument does not touch these fields and a
	 * previous dialog choice, heap totals or tag would otherwise carry over.
	 */
	public void reset() {
		skipObjsRefs = -1;
		totalHeapObjs = 0;
		totalHeapRefs = 0;
		cmdTag = 0;
	}

	/**
	 * Only the per-document results are cleared; the response and any snapshot in it keep growing
	 * over several documents.
	 */
	public void startDocument () throws SAXException
    {
		curResult = null;
		runtimeRes = null;
    }

    public void endDocument () throws SAXException
    {
		// Once the last line is in, every array has all its element references.
		AgentSnapshotResult snapshot = (AgentSnapshotResult)response.getResult(AgentCommandType.SNAPSHOT);
		// Nothing is done for a response without a snapshot result or before the document that set
		// the last flag.
		if (response.isLast() && snapshot != null && snapshot.getHeapObjects() != null) {
			for (JvmObjectInfo heapObj : snapshot.getHeapObjects()) {
				if (heapObj instanceof JvmArrayHeapObjectInfo) ((JvmArrayHeapObjectInfo)heapObj).buildElementMap();
			}
		}
    }

    public void startElement(String uri, 
    						 String localName, 
    						 String qName, 
    		                 Attributes attributes) 
    		                throws SAXException
    {
		// Cancellation is checked on every element, so a cancel takes effect at the next tag;
		// wrapping it in SAXException is what makes the parser stop.
		if (progressMon != null && progressMon.isUserCancelled()) {
			throw new SAXException(new CancellationException("Request cancelled by User."));			
		}
		if (qName.equals(AgentResponseParser.XML_ELMT_REF)) {
			processHeapRefElement(attributes);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_OBJ)) {
			// In summarize mode object elements are dropped; the values -1 and 0 still create
			// them.
			if (skipObjsRefs <= 0) {
				processHeapObjectElement(attributes);
			}
		} else if (qName.equals(AgentResponseParser.XML_ELMT_ARRAY_OBJ)) {
			if (skipObjsRefs <= 0) {
				processArrayObjectElement(attributes);
			}
		} else if (qName.equals(AgentResponseParser.XML_ELMT_CLASS)) {		
			processClassElement(attributes);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_FIELD)) {
			processFieldElement(attributes);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_METHOD)) {
			processMethodElement(attributes);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_MTHD_LVAR)) {
			processMethodVarElement(attributes);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_THREAD)) {		
			processThreadElement(attributes);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_PROP)) {
			processPropertyElement(attributes);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_COMMAND)) {
			processCommandElement(attributes);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_STATUS)) {
			// A status before any known command, or after an unknown one, belongs to the whole
			// response; inside a command it belongs to that result. A missing or non-numeric value
			// makes parseInt throw NumberFormatException.
			if (curResult == null) response.setStatus(Integer.parseInt(attributes.getValue(AgentResponseParser.XML_ATTR_VALUE)));
			else curResult.setStatus(Integer.parseInt(attributes.getValue(AgentResponseParser.XML_ATTR_VALUE)));
		} else if (qName.equals(AgentResponseParser.XML_ELMT_LAST)) {
			// Any nonzero value marks this as the final document, which endDocument checks before
			// building array element maps.
			response.setLast(Integer.parseInt(attributes.getValue(AgentResponseParser.XML_ATTR_VALUE)) != 0);
		} else if (qName.equals(AgentResponseParser.XML_ELMT_ERROR)) {
			if (curResult == null) response.setErrorMsg(attributes.getValue(AgentResponseParser.XML_ATTR_MSG));
			else curResult.setErrorMsg(attributes.getValue(AgentResponseParser.XML_ATTR_MSG));
		} else if (qName.equals(AgentResponseParser.XML_ELMT_RESPONSE_START)) {
			long curCmdTag = Long.parseLong(attributes.getValue(AgentResponseParser.XML_ATTR_TAG));
			// The check is skipped when either side is 0: expected 7 and received 0 passes,
			// expected 7 and received 9 throws.
			if (cmdTag!= 0 && curCmdTag != 0 && curCmdTag != cmdTag) {
				throw new ResponseTagMismatchException("Expected tag '" + cmdTag + "', received tag '" + curCmdTag + "'");
			}
			if (progressMon != null) {
				// Progress restarts at 0 for each response; numHeapRefs still holds the count from
				// the previous document, so a nonzero count selects the reference text.
				progressMon.updateProgress(0, (numHeapRefs == 0) ? "Processing Results" : "Processing Heap References...");
			}
		}
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
		// Closing a class also clears its method, so a method of one class is never used as
		// context for elements of the next.
		if (qName.equals(AgentResponseParser.XML_ELMT_CLASS)) { curMthdInfo = null; curClassInfo = null; }
		else if (qName.equals(AgentResponseParser.XML_ELMT_METHOD)) curMthdInfo = null;
    }
    
    /**
     * An absent or unknown command name makes valueOf throw, which sets curResult to null; that
     * command's properties are then dropped and its status and error go to the response.
     */
    protected void processCommandElement(Attributes attributes) {
		String cmd = attributes.getValue(AgentResponseParser.XML_ATTR_NAME);
		AgentCommandType command = null;
		try {
			command = AgentCommandType.valueOf(cmd);
		} catch(Exception e) {
			curResult = null;
			return;
		}
		// The snapshot result is looked up first so that one snapshot keeps collecting data over
		// several response documents; only the first creates and adds it.
		if (command == AgentCommandType.SNAPSHOT) {
			curResult = response.getResult(command);
			if (curResult == null) {
				curResult = new AgentSnapshotResult();
				// runtimeRes is set only if a RUNTIME command came earlier in the same document,
				// because startDocument clears it.
				if (runtimeRes != null){
					((AgentSnapshotResult)curResult).setClassCount(runtimeRes.getTotalClasses());
					((AgentSnapshotResult)curResult).setThreadCount(runtimeRes.getTotalThreads());
				}
				response.addResult(curResult);
			}
		} else {
			// Every other command gets a new result object each time it appears, stored with
			// setResult rather than addResult.
			switch(command) {
			case RUNTIME:
				curResult = runtimeRes = new AgentRuntimeResult();
				break;
			case SYSTEM_PROPS:
				curResult = new AgentSystemPropsResult();
				break;
			default:
				curResult = new AgentResult(command);
				break;
			}
			response.setResult(curResult);
		}
    }

    protected void processPropertyElement(Attributes attributes) throws SAXException 
	{
		String propName = attributes.getValue(AgentResponseParser.XML_ATTR_NAME);
		String propValue = attributes.getValue(AgentResponseParser.XML_ATTR_VALUE);
		// Properties outside a known command have no result to go to
		if (curResult == null) return;
    	if (curResult.getCommand() == AgentCommandType.SNAPSHOT) {
    		AgentSnapshotResult res = (AgentSnapshotResult)curResult;
    		if (propName.equals(AgentResponseParser.XML_PROP_SNAPSHOT_TIME)) {
    			res.setLastJvmUpdate(Long.parseLong(propValue));
    		} else if (propName.equals(AgentResponseParser.XML_PROP_TOTAL_ROOTS)) {
    			res.setHeapRootCount(Integer.parseInt(propValue));
    		} else if (propName.equals(AgentResponseParser.XML_PROP_TOTAL_OBJS)) {
    			// The object total is only kept here; it reaches the snapshot once the size
    			// decision below comes out as 0.
    			totalHeapObjs = Integer.parseInt(propValue);
    		} else if (propName.equals(AgentResponseParser.XML_PROP_TOTAL_REFS)) {
    			totalHeapRefs = Integer.parseInt(propValue);
    			res.setTotalHeapRefs(totalHeapRefs);
    		} else {
    			res.addMetric(propName, propValue);
    		}
    		// The size check runs on the first snapshot property after both totals are known, and
    		// only while no choice is stored. A closed dialog makes showOptionDialog return -1,
    		// which leaves the choice open, so the next snapshot property asks again.
    		if (totalHeapObjs > 0 && totalHeapRefs > 0 && skipObjsRefs < 0) {
    			// Estimates 128 to 256 bytes of UI heap per object plus reference, in whole MB,
    			// with the sum and product done in long. For example, 3,000,000 objects and 5,000,000 refs
    			// give 8,000,000 × 128 / 1048576 = 976 MB minimum and 8,000,000 × 256 / 1048576 =
    			// 1953 MB maximum.
    			int estMinSize = (int) ((((long)totalHeapObjs + totalHeapRefs) * 128) / 1048576);
    			int estMaxSize = (int) ((((long)totalHeapObjs + totalHeapRefs) * 256) / 1048576);
    			// maxMemory is in bytes and is converted to whole MB like the estimates, so the
    			// comparison is in the same unit.
    			int maxHeapSize = (int) (Runtime.getRuntime().maxMemory() / 1048576);
    			// Without a progress monitor there is no parent window, so no dialog is shown and
    			// full analysis is chosen.
    			if (estMaxSize >= maxHeapSize && progressMon != null) {
    				String message = String.format(
    						"Based on size of snapshot, the estimated amount of heap required by\n" +
    						"UI is between %d and %d MB.  Maximum available heap size is %d MB.\n" +
    						"It is recommended that UI be restarted with a larger heap size.\n\n" +
    						"Should Heap Detective continue processing the current snapshot?\n",
    						estMinSize, estMaxSize, maxHeapSize
    						);
    		           // The button preselected in the dialog is summarize-only, index 1.
    		           skipObjsRefs = JOptionPane.showOptionDialog(progressMon.getParent(), 
    		        		   			      message,
    		        		                  "AutoPilot\u00AE Heap Detective\u2122",
    		        		                  JOptionPane.YES_NO_OPTION,
    		        		                  JOptionPane.QUESTION_MESSAGE,
    		        		                  null,
    		        		                  processChoices,
    		        		                  processChoices[1]);
    		           if (skipObjsRefs == 2) {
			 			throw new SAXException(new CancellationException("Request cancelled by User"));
    		           }
    			} else {
    				skipObjsRefs = 0;
    			}
    			// The object count is set only for full analysis; in summarize mode the snapshot
    			// never gets it.
    			if (skipObjsRefs == 0) {
    				res.setHeapObjectCount(totalHeapObjs);
    			}
    		}
    	} else if (curResult.getCommand() == AgentCommandType.RUNTIME) {
    		// Runtime properties with other names are ignored, whereas unknown snapshot properties
    		// go to the metrics.
    		AgentRuntimeResult res = (AgentRuntimeResult)curResult;
    		if (propName.equals(AgentResponseParser.XML_PROP_SUMMARY_TIME)) {
    			res.setLastUpdate(Long.parseLong(propValue));
    		} else if (propName.equals(AgentResponseParser.XML_PROP_TOTAL_CPUS)) {
    			res.setAvailableProcessors(Integer.parseInt(propValue));
    		} else if (propName.equals(AgentResponseParser.XML_PROP_TOTAL_HEAP_SIZE)) {
    			res.setTotalHeapSize(Long.parseLong(propValue));
    		} else if (propName.equals(AgentResponseParser.XML_PROP_MAX_HEAP_SIZE)) {
    			res.setMaxHeapSize(Long.parseLong(propValue));
    		} else if (propName.equals(AgentResponseParser.XML_PROP_FREE_HEAP_SIZE)) {
    			res.setFreeHeapSize(Long.parseLong(propValue));
    		} else if (propName.equals(AgentResponseParser.XML_PROP_TOTAL_CLASSES)) {
    			res.setTotalClasses(Integer.parseInt(propValue));
    		} else if (propName.equals(AgentResponseParser.XML_PROP_TOTAL_THREADS)) {
    			res.setTotalThreads(Integer.parseInt(propValue));
    		}
    	} else if (curResult.getCommand() == AgentCommandType.SYSTEM_PROPS) {
    		AgentSystemPropsResult res = (AgentSystemPropsResult)curResult;
    		// System properties are stored as they come, with no filtering by name.
    		res.add(propName, propValue);
    	} else {
    		// Unknown result properties
    	}
	}    
    
	protected void processClassElement(Attributes attributes) 
	{
		// Class elements are only expected inside a snapshot command, since any other result type
		// fails this cast.
		AgentSnapshotResult res = (AgentSnapshotResult) curResult;
		if (progressMon != null) {
			int progress = 0;
			int curItems = 0;
			if (runtimeRes != null) {
				curItems = res.getClassCount() + res.getThreadCount();
				int totalItems = runtimeRes.getTotalClasses() + runtimeRes.getTotalThreads();
				// Classes and threads together form the progress base: 150 received out of 500
				// classes plus 100 threads gives 150 / 600 × 100 = 25.
				progress = (int) ((double) curItems / (double) totalItems * 100.0);
			}
			// The text is set only at the first item, and on every class when no runtime totals
			// exist, because curItems then stays 0.
			progressMon.updateProgress(progress, (curItems == 0) ?  "Processing Classes..." : null);
		}
		JvmClassInfo classInfo = new JvmClassInfo();
		
		for (int i = 0; i < attributes.getLength(); ++i) {
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			// Tags are parsed as hexadecimal; instance counts, sizes and field counts as decimal.
			if (attName.equals(AgentResponseParser.XML_ATTR_CLASS_TAG)) classInfo.setTag(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_NAME)) classInfo.setName(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_SUPER_TAG)) classInfo.setSuperClassTag(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_TOTAL_INST)) classInfo.setTotalInstances(Integer.parseInt(attValue));
			else if (attName.equals(AgentResponseParser.XML_ATTR_TOTAL_SIZE)) classInfo.setTotalSize(Long.parseLong(attValue));
			else if (attName.equals(AgentResponseParser.XML_ATTR_FIELD_CNT)) classInfo.setFieldCount(Integer.parseInt(attValue));
		} // for
		
		res.addClass(classInfo);
		curClassInfo = classInfo;
		// The reference counter restarts with each class element.
		numHeapRefs = 0;
	}

	protected void processFieldElement(Attributes attributes) {
		JvmFieldInfo fieldInfo = new JvmFieldInfo();
		
		for (int i = 0; i < attributes.getLength(); ++i) {
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			if (attName.equals(AgentResponseParser.XML_ATTR_DEF_CLASS)) fieldInfo.setDefiningClass(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_FIELD_TAG)) fieldInfo.setTag(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_NAME)) fieldInfo.setName(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_INDEX)) fieldInfo.setIndex(Integer.parseInt(attValue));
		}
		// Requires an open class element; outside one curClassInfo is null.
		curClassInfo.addField(fieldInfo);
	}

	protected void processMethodElement(Attributes attributes) {
		JvmMethodInfo mthdInfo = new JvmMethodInfo();
		
		for (int i = 0; i < attributes.getLength(); ++i) {
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			if (attName.equals(AgentResponseParser.XML_ATTR_METHOD_TAG)) mthdInfo.setTag(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_NAME)) mthdInfo.setName(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_SIGNATURE)) mthdInfo.setSignature(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_LVAR_CNT)) mthdInfo.setLocalVarCount(Integer.parseInt(attValue));
		}
		
		// The method becomes the context for the local-variable elements that follow until it or
		// its class closes.
		curClassInfo.addMethod(mthdInfo);
		curMthdInfo = mthdInfo;
	}

	protected void processMethodVarElement(Attributes attributes) {
		JvmMethodLocalVarInfo varInfo = new JvmMethodLocalVarInfo();
		for (int i = 0; i < attributes.getLength(); ++i) {
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			if (attName.equals(AgentResponseParser.XML_ATTR_NAME)) varInfo.setName(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_SIGNATURE)) varInfo.setSignature(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_SLOT)) varInfo.setSlot(Integer.parseInt(attValue));
		}
		// Requires an open method element inside a class.
		curMthdInfo.addLocalVar(varInfo);
	}
	
	protected void processThreadElement(Attributes attributes)
	{
		AgentSnapshotResult res = (AgentSnapshotResult) curResult;
		if (progressMon != null) {
			int progress = 0;
			if (runtimeRes != null) {
				int curItems = res.getClassCount() + res.getThreadCount();
				int totalItems = runtimeRes.getTotalClasses() + runtimeRes.getTotalThreads();
				progress = (int) ((double) curItems / (double) totalItems * 100.0);
			}
			// Unlike class elements, threads always set the classes text along with the
			// percentage.
			progressMon.updateProgress(progress, "Processing Classes...");
		}
		JvmThreadInfo threadInfo = new JvmThreadInfo();
		for (int i = 0; i < attributes.getLength(); ++i) {
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			if (attName.equals(AgentResponseParser.XML_ATTR_THREAD_TAG)) threadInfo.setTag(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_NAME)) threadInfo.setName(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_STATE)) threadInfo.setState(Integer.parseInt(attValue));
		}
		res.addThread(threadInfo);
	}
	

	protected void processHeapRefElement(Attributes attributes)
	{
		AgentSnapshotResult res = (AgentSnapshotResult) curResult;
		// For example, 2,500 references counted out of 10,000 gives 25; no update is made while
		// the total is 0.
		if (progressMon != null && res.getTotalHeapRefs() > 0) {
			int progress = (int) ((double) numHeapRefs / (double) res.getTotalHeapRefs() * 100.0);
			progressMon.updateProgress(	progress, (numHeapRefs == 0) ? "Processing Heap References..." : null);
		}
		// The reference kind must be the first attribute: it is read by position, and the loop
		// below starts after it.
		JvmHeapReferenceKind refKind = JvmHeapReferenceKind.valueOf(Integer.parseInt(attributes.getValue(0)));
		JvmHeapReferenceInfo heapRef = null;
		JvmIndexHeapRefInfo indexRef = null;
		JvmLocalHeapRefInfo localRef = null;
		JvmObjectInfo refereeObj = null;
		JvmObjectInfo referrerObj = null;
		JvmThreadInfo threadInfo = null;
		long classTag = 0;
		long threadId = 0;
		long size = -1;
		boolean heapRoot = false;

		// indexRef is set only for field, static-field and array-element kinds, and localRef only
		// for stack and JNI locals, so index, thread, depth, method and slot attributes are
		// expected only on those kinds.
		switch(refKind)
		{
		case FIELD:
		case STATIC_FIELD: 
			heapRef = indexRef = new JvmFieldHeapRefInfo(refKind); 
			break;
		case ARRAY_ELEMENT: 
			heapRef = indexRef = new JvmArrayElmtHeapRefInfo(); 
			break;
		case STACK_LOCAL:
		case JNI_LOCAL:
			heapRef = localRef = new JvmLocalHeapRefInfo(refKind); 
			break;
		default: 
			heapRef = new JvmHeapReferenceInfo(refKind);
			break;
		}
		for (int i = 1; i < attributes.getLength(); ++i) {
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			if (attName.equals(AgentResponseParser.XML_ATTR_TAG))
			{
				long tag = Long.parseLong(attValue, 16);
				// Referee and referrer are looked up by tag among objects already added; when the
				// lookup returns null, that end of the reference stays unset.
				refereeObj = res.getObject(tag);
				if (refereeObj != null) heapRef.setReferee(refereeObj);
			}
			else if (attName.equals(AgentResponseParser.XML_ATTR_REF_TAG))
			{
				long tag = Long.parseLong(attValue, 16);
				referrerObj = res.getObject(tag);
				if (referrerObj != null) heapRef.setReferrer(referrerObj);
			}
			else if (attName.equals(AgentResponseParser.XML_ATTR_CLASS_TAG)) classTag = Long.parseLong(attValue, 16);
			else if (attName.equals(AgentResponseParser.XML_ATTR_SIZE)) size = Long.parseLong(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_INDEX)) indexRef.setIndex(Integer.parseInt(attValue));
			else if (attName.equals(AgentResponseParser.XML_ATTR_THREAD_TAG)) {
				threadInfo = res.getThread(Long.parseLong(attValue, 16));
				if (threadInfo != null) localRef.setThreadInfo(threadInfo);
			}
			else if (attName.equals(AgentResponseParser.XML_ATTR_THREAD_ID)) threadId = Long.parseLong(attValue);
			else if (attName.equals(AgentResponseParser.XML_ATTR_DEPTH)) localRef.setDepth(Integer.parseInt(attValue));
			else if (attName.equals(AgentResponseParser.XML_ATTR_METHOD_TAG)) localRef.setMethod(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_SLOT)) localRef.setSlot(Integer.parseInt(attValue));
			else if (attName.equals(AgentResponseParser.XML_ATTR_HEAP_ROOT)) heapRoot = Integer.parseInt(attValue) != 0;
		}
		// A positive size on a reference whose referee is a class sets that class object's size;
		// -1 means the element had no size attribute.
		if (refereeObj instanceof JvmClassInfo && size > 0)
		{
			refereeObj.setSize(size);
		}
		// A thread reference gives its thread its class and size, with the class found by the
		// class tag read above.
		if (refKind == JvmHeapReferenceKind.THREAD && refereeObj instanceof JvmThreadInfo)
		{
			JvmThreadInfo thrdInfo = (JvmThreadInfo) refereeObj;
			thrdInfo.setClassInfo(res.getClassInfo(classTag));
			thrdInfo.setSize(size);
		}
		// The JVM thread id is copied onto the thread only for local references that named both a
		// found thread and a nonzero id.
		if (localRef != null && threadInfo != null && threadId != 0)
		{
			threadInfo.setJvmId(threadId);
		}
		// In summarize mode graph links and heap roots are skipped, while the sizes and thread
		// data above are still applied and the counter still advances.
		if (skipObjsRefs <= 0) {
			if (referrerObj != null) referrerObj.addReferee(heapRef);
			if (refereeObj != null) {
				refereeObj.addReferrer(heapRef);
				if (heapRoot) res.addHeapRoot(refereeObj);
			}
		}
		numHeapRefs++;
	}

	protected void processHeapObjectElement(Attributes attributes)
	{
		AgentSnapshotResult res = (AgentSnapshotResult) curResult;
		JvmHeapObjectInfo heapObj = new JvmHeapObjectInfo();
		for (int i = 0; i < attributes.getLength(); ++i)
		{
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			// The class is looked up by tag, so its class element must come first; the object is
			// registered as an instance only when that lookup returned a class.
			if (attName.equals(AgentResponseParser.XML_ATTR_CLASS_TAG)) heapObj.setClassInfo(res.getClassInfo(Long.parseLong(attValue, 16)));
			else if (attName.equals(AgentResponseParser.XML_ATTR_TAG)) heapObj.setTag(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_SIZE)) heapObj.setSize(Long.parseLong(attValue, 16));
		}
		res.addHeapObject(heapObj);
		if (heapObj.getClassInfo() != null) heapObj.getClassInfo().addInstance(heapObj);
	}
	
	
	protected void processArrayObjectElement(Attributes attributes)
	{
		AgentSnapshotResult res = (AgentSnapshotResult) curResult;
		JvmArrayHeapObjectInfo heapObj = new JvmArrayHeapObjectInfo();
		for (int i = 0; i < attributes.getLength(); ++i)
		{
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			if (attName.equals(AgentResponseParser.XML_ATTR_CLASS_TAG)) heapObj.setClassInfo(res.getClassInfo(Long.parseLong(attValue, 16)));
			else if (attName.equals(AgentResponseParser.XML_ATTR_TAG)) heapObj.setTag(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_SIZE)) heapObj.setSize(Long.parseLong(attValue, 16));
			else if (attName.equals(AgentResponseParser.XML_ATTR_LENGTH)) heapObj.setLength(Integer.parseInt(attValue));
		}
		res.addHeapObject(heapObj);
		if (heapObj.getClassInfo() != null) heapObj.getClassInfo().addInstance(heapObj);
	}
	

}
