package valdetec;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All state is static, so there is one settings document per process; loadSettings must run before
 * any other call.
 */
public final class SettingsStore {

	/* read and write XML file with the previous settings */

	/* currently loaded file */
	public static void recordFile(String fileName) {
		// Reuses the File node with the same Path so each file is stored once.
		currentNode = findChild(settingsNode, "File", "Path", fileName);
		if (currentNode == null) {
			currentNode = document.createElement("File");
			NamedNodeMap attributes = currentNode.getAttributes();
			setStringAttribute(attributes, "Path", fileName);
			settingsNode.appendChild(currentNode);
		}
		currentFile = fileName;
	}

	/* load file containing the previous settings */
	public static boolean loadSettings(String fileName) {
		filePath = fileName;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// Forbids DOCTYPE declarations when the parser supports it.
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e) {
				/* parser without this feature: keep its defaults */
			}
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			try {
				// A missing or unreadable file falls to the catch and starts an empty document.
				document = documentBuilder.parse(fileName);
				// A file without a ValdeTecSettings element is treated as unreadable.
				Node root = document.getElementsByTagName("ValdeTecSettings").item(0);
				if (root == null) throw new Exception("no ValdeTecSettings element");
				settingsNode = root;
				return true;
			}
			catch (Exception e) {
				/* create empty root node */
				document = documentBuilder.newDocument();
				settingsNode = document.createElement("ValdeTecSettings");
				document.appendChild(settingsNode);
				// An empty Set node is added so setSettings always finds one.
				getOrCreateChild(settingsNode, "Set");
				return false;
			}
		}
		catch (Exception ex) {
			return false;
		}
	}

	/* read the stored bar limits of the current file */
	static void applyLimits(int barCount) {
		// Needs recordFile to have set currentNode first.
		NodeList list = currentNode.getChildNodes();
		for (int n = 0; n < list.getLength(); n++) {
			Node node = list.item(n);
			if (node.getNodeName().equals("Limit")) {
				NamedNodeMap attributes = node.getAttributes();
				String key = getStringAttribute(attributes, "Name", "");
				if (!key.isEmpty()) {
					// Bar is one based and clamped to 1..barCount; e.g. 0 becomes 1.
					int startBar = getIntAttribute(attributes, "Bar", 1);
					if (startBar <= 0) startBar = 1;
					else if (startBar > barCount) startBar = barCount;
					/* 'Loop' attribute is optional */
					int endBar = 0;
					Node loopAttribute = attributes.getNamedItem("Loop");
					if (loopAttribute != null) {
						// Loop is clamped to startBar..barCount; absent Loop stays 0, meaning no
						// loop.
						endBar = parseIntOr(loopAttribute.getNodeValue(), 1);
						if (endBar < startBar) endBar = startBar;
						else if (endBar > barCount) endBar = barCount;
					}
					// Stores the start zero based, e.g. Bar 5 becomes 4; the loop end is passed
					// unchanged.
					NamedLimit.put(key, startBar - 1, endBar); /* bars are zero based */
				}
			}
		}
	}

	/* delete a named limit of the current file */
	static void removeLimit(String limitName) {
		Node node = findChild(currentNode, "Limit", "Name", limitName);
		if (node == null) return;
		currentNode.removeChild(node);
		dirty = true;
	}

	/* save last selection and loop bars */
	static void saveLimit(String limitName, int startBar, int endBar) {
		/* bar numbers in XML file are not zero based */
		Node node = findChild(currentNode, "Limit", "Name", limitName);
		// New Limit nodes get their Name only once; existing ones keep it.
		boolean insert = (node == null);
		if (insert) {
			node = document.createElement("Limit");
			currentNode.appendChild(node);
		}
		NamedNodeMap attributes = node.getAttributes();
		if (insert) setStringAttribute(attributes, "Name", limitName);
		setIntAttribute(attributes, "Bar", startBar + 1); /* bars are stored not zero based */
		/* 'Loop' attribute is optional */
		if (endBar > 0) setIntAttribute(attributes, "Loop", endBar);
		else {
			try {
				attributes.removeNamedItem("Loop");
			}
			catch (Exception e) {
				//ignore
			}
		}
		dirty = true;
	}

	/* save current settings */
	public static boolean saveSettings() {
		// Nothing changed, so the file is left untouched and counts as saved.
		if (!dirty) return true;
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(new File(filePath));
			DOMSource source = new DOMSource(document);
			transformer.transform(source, result);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static int getSolo() {
		// Returns -1 when no valid Solo attribute is stored.
		return getIntAttribute(currentNode.getAttributes(), "Solo", -1);
	}
	public static void setSolo(int trackNumber) {
		if (setIntAttribute(currentNode.getAttributes(), "Solo", trackNumber)) dirty = true;
	}

	public static String getLang() {
		return getChildAttribute(settingsNode, "Set", "Lang", null);
	}

	public static String getLoad() {
		return getChildAttribute(settingsNode, "Set", "Load", null);
	}

	public static boolean isSoundCue() {
		return getChildAttribute(settingsNode, "Set", "SoundC", "")
			.equals("true");
	}
	public static boolean isAmplify() {
		return getChildAttribute(settingsNode, "Set", "Amplify", "")
			.equals("true");
	}

	public static int getSound() {
		String value = getChildAttribute(settingsNode, "Set", "Sound", null);
		// Missing or invalid values give 1, so the result is 0 based, e.g. stored 3 returns 2.
		return ((value == null) ? 1 : parseIntOr(value, 1)) - 1; /* stored one based */
	}

	public static void setSettings(String language, boolean soundCue, int soundSet, boolean amplify, boolean doRemember) {
		Node settingNode = getOrCreateChild(settingsNode, "Set");
		NamedNodeMap attributes = settingNode.getAttributes();
		if (setStringAttribute(attributes, "Lang", language)) dirty = true;
		if (setStringAttribute(attributes, "SoundC", soundCue ? "true" : "false")) dirty = true;
		if (setStringAttribute(attributes, "Sound", String.valueOf(soundSet + 1))) dirty = true; /* stored one based */
		if (setStringAttribute(attributes, "Amplify", amplify ? "true" : "false")) dirty = true;
		/* last loaded file */
		if (!doRemember) {
			currentFile = "-";
		}
		else if (currentFile == null) currentFile = "+";
		if (currentFile != null) {
			if (setStringAttribute(attributes, "Load", currentFile)) dirty = true;
		}
	}

	/* build child node with specified name if not found */
	private static Node getOrCreateChild(Node parentNode, String name) {
		Node childNode = null;
		NodeList list = parentNode.getChildNodes();
		for (int n = 0; n < list.getLength(); n++) {
			Node node = list.item(n);
			// Only the first child with the name is used; later duplicates are ignored.
			if (name.equals(node.getNodeName())) {
				childNode = node;
				break;
			}
		}
		if (childNode == null) {
			childNode = document.createElement(name);
			parentNode.appendChild(childNode);
			dirty = true;
		}
		return childNode;
	}

	/* considering parent node, select child node by child name and attribute name/value */
	private static Node findChild(Node parentNode, String nodeName, String attributeName, String attributeValue) {
		NodeList list = parentNode.getChildNodes();
		for (int n = 0; n < list.getLength(); n++) {
			Node node = list.item(n);
			if (node.getNodeName().equals(nodeName)) {
				NamedNodeMap attributes = node.getAttributes();
				Node nameAttribute = attributes.getNamedItem(attributeName);
				// Returns the first match; a node lacking the attribute is skipped.
				if (nameAttribute != null && nameAttribute.getNodeValue().equals(attributeValue)) return node;
			}
		}
		return null;
	}

	/* read a string attribute of the first child node with the given name */
	private static String getChildAttribute(Node node, String nodeName, String attributeName, String defaultValue) {
		NodeList list = node.getChildNodes();
		for (int n = 0; n < list.getLength(); n++) {
			Node childNode = list.item(n);
			if (childNode.getNodeName().equals(nodeName)) {
				return getStringAttribute(childNode.getAttributes(), attributeName, defaultValue);
			}
		}
		return defaultValue;
	}

	private static int parseIntOr(String value, int defaultValue) {
		try {
			return Integer.valueOf(value);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	/* read integer from node attribute, or use default if absent or invalid */
	private static int getIntAttribute(NamedNodeMap attributes, String valueName, int defaultValue) {
		try {
			return Integer.valueOf(attributes.getNamedItem(valueName).getNodeValue());
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	/* read string from node attribute, or use default if absent or empty */
	private static String getStringAttribute(NamedNodeMap attributes, String valueName, String defaultValue) {
		try {
			String value = attributes.getNamedItem(valueName).getNodeValue();
			// An empty value counts as absent and yields the default.
			if (value.isEmpty()) return defaultValue;
			return value;
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	private static boolean setIntAttribute(NamedNodeMap attributes, String valueName, int intVal) {
		return setStringAttribute(attributes, valueName, String.valueOf(intVal));
	}

	private static boolean setStringAttribute(NamedNodeMap attributes, String valueName, String stringVal) {
		/* avoid writing an attribute if already exists, with the same value */
		Node namedAttribute = attributes.getNamedItem(valueName);
		// Returns false when the value is unchanged so callers set dirty only on real changes.
		if (namedAttribute != null && namedAttribute.getNodeValue().equals(stringVal)) return false;
		Attr outAttribute = document.createAttribute(valueName);
		outAttribute.setValue(stringVal);
		attributes.setNamedItem(outAttribute);
		return true;
	}

	/* variables */

	private static String filePath = null;
	/* loaded settings document */
	private static Document document = null;
	/* root node */
	private static Node settingsNode = null;
	/* settings for current file */
	private static Node currentNode = null;
	/* current file */
	private static String currentFile = null;
	/* modified document */
	private static boolean dirty = false;
}
