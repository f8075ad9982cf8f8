package com.renvavan.cozycompanions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class PortableSave {
    static final int MAX_BYTES = 64 * 1024;

    private static TreeMap<String, Field> fields() {
        TreeMap<String, Field> out = new TreeMap<>();
        for (Field f : EconomyCore.State.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || f.getName().equals("life")) continue;
            f.setAccessible(true);
            out.put(upper(f.getName()), f);
        }
        for (Field f : LifeCore.State.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod)) continue;
            f.setAccessible(true);
            out.put("Life." + upper(f.getName()), f);
        }
        return out;
    }

    private static String upper(String s) { return Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    private static String value(Object v) {
        if (v == null) return "";
        if (v instanceof Boolean) return ((Boolean) v) ? "True" : "False";
        return v.toString();
    }

    private static TreeMap<String, String[]> values(EconomyCore.State s) throws Exception {
        TreeMap<String, String[]> out = new TreeMap<>();
        for (Map.Entry<String, Field> e : fields().entrySet()) {
            boolean nested = e.getKey().startsWith("Life.");
            Object v = e.getValue().get(nested ? s.life : s);
            if (v != null && v.getClass().isArray()) {
                String[] values = new String[Array.getLength(v)];
                for (int i = 0; i < values.length; i++) values[i] = value(Array.get(v, i));
                out.put(e.getKey(), values);
            } else out.put(e.getKey(), new String[]{value(v)});
        }
        return out;
    }

    private static String hash(TreeMap<String, String[]> values) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String[]> entry : values.entrySet()) {
            joined.append(entry.getKey()).append('=');
            for (int i = 0; i < entry.getValue().length; i++) {
                if (i > 0) joined.append(',');
                joined.append(Base64.getEncoder().encodeToString(entry.getValue()[i].getBytes(StandardCharsets.UTF_8)));
            }
            joined.append('\n');
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(joined.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT,"%02x", b & 0xff));
        return hex.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }

    static String encode(EconomyCore.State state, String platform) throws Exception {
        TreeMap<String, String[]> values = values(new EconomyCore(state).state);
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<FelixRaviSave version=\"4\" platform=\"").append(escape(platform)).append("\" checksum=\"").append(hash(values)).append("\">\n");
        for (Map.Entry<String, String[]> entry : values.entrySet()) {
            xml.append("  <value key=\"").append(entry.getKey()).append("\">");
            for (String item : entry.getValue()) xml.append("<item>").append(escape(item)).append("</item>");
            xml.append("</value>\n");
        }
        xml.append("</FelixRaviSave>\n");
        String text = xml.toString();
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IOException("This save is too large.");
        return text;
    }

    static EconomyCore.State decode(String text) throws Exception {
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES || text.contains("<!") || text.indexOf('\u0000') >= 0) throw new IOException("Choose a complete Felix + Ravi save smaller than 64 KB.");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false); factory.setNamespaceAware(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> { throw new SAXException("External XML is not allowed."); });
        org.w3c.dom.Element root = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
        if (root == null || !root.getTagName().equals("FelixRaviSave")
                || (!root.getAttribute("version").equals("1")
                && !root.getAttribute("version").equals("2")
                && !root.getAttribute("version").equals("3")
                && !root.getAttribute("version").equals("4"))) throw new IOException("This save version is not supported. Update both apps first.");
        TreeMap<String, Field> expected = fields();
        if (!root.getAttribute("version").equals("4")) for (String f : NightRules.Fields) expected.remove("Life." + f);
        if (root.getAttribute("version").equals("1") || root.getAttribute("version").equals("2"))
            for (String f : HomeLifeRules.Fields) expected.remove("Life." + f);
        if (root.getAttribute("version").equals("1"))
            for (String f : FestivalRules.FIELDS) expected.remove("Life." + f);
        TreeMap<String, String[]> read = new TreeMap<>();
        for (org.w3c.dom.Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE && node.getTextContent().trim().isEmpty()) continue;
            if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE || !node.getNodeName().equals("value")) throw new IOException("The save has an invalid field.");
            org.w3c.dom.Element valueElement = (org.w3c.dom.Element) node;
            String key = valueElement.getAttribute("key");
            if (!expected.containsKey(key) || read.containsKey(key)) throw new IOException("The save contains an unknown or repeated field.");
            ArrayList<String> items = new ArrayList<>();
            for (org.w3c.dom.Node valueNode = node.getFirstChild(); valueNode != null; valueNode = valueNode.getNextSibling()) {
                if (valueNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE && valueNode.getTextContent().trim().isEmpty()) continue;
                if (valueNode.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE || !valueNode.getNodeName().equals("item") || valueNode.getTextContent().length() > 512) throw new IOException("The save has an invalid value.");
                for (org.w3c.dom.Node child = valueNode.getFirstChild(); child != null; child = child.getNextSibling()) if (child.getNodeType() != org.w3c.dom.Node.TEXT_NODE) throw new IOException("The save has nested values.");
                items.add(valueNode.getTextContent());
                if (items.size() > 16) throw new IOException("The save has too many values.");
            }
            read.put(key, items.toArray(new String[0]));
        }
        if (read.size() != expected.size() || !root.getAttribute("checksum").equals(hash(read))) throw new IOException("The save is incomplete or changed during transfer. Export it again.");
        EconomyCore.State loaded = new EconomyCore.State();
        for (Map.Entry<String, Field> entry : expected.entrySet()) {
            String[] values = read.get(entry.getKey());
            Class<?> type = entry.getValue().getType();
            Object value;
            if (type.isArray()) {
                Class<?> itemType = type.getComponentType(); value = Array.newInstance(itemType, values.length);
                for (int i = 0; i < values.length; i++) Array.set(value, i, parse(values[i], itemType));
            } else { if (values.length != 1) throw new IOException("A save value is missing."); value = parse(values[0], type); }
            entry.getValue().set(entry.getKey().startsWith("Life.") ? loaded.life : loaded, value);
        }
        return new EconomyCore(loaded).state;
    }

    private static Object parse(String value, Class<?> type) throws Exception {
        if (type == String.class) return value;
        if (type == boolean.class) {
            if (value.equals("True")) return true;
            if (value.equals("False")) return false;
            throw new IOException("Invalid saved switch.");
        }
        if (!value.matches("-?[0-9]+")) throw new IOException("Invalid saved number.");
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        throw new IOException("Unknown save value.");
    }

    static String read(InputStream input) throws Exception {
        if (input == null) throw new IOException("Couldn't open that save.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1;) {
            if (output.size() + read > MAX_BYTES) throw new IOException("Choose a save smaller than 64 KB.");
            output.write(buffer, 0, read);
        }
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(java.nio.charset.CodingErrorAction.REPORT).decode(ByteBuffer.wrap(output.toByteArray())).toString();
    }

    static String summary(EconomyCore.State state) {
        return state.balance + " " + state.currency + " · Bond level " + LifeCore.level(state.interactions) + "\n"
                + state.life.candy + " Candy · " + state.interactions + " moments · " + state.dailyClaims + " daily claims\n"
                + "Felix: " + state.felixOutfit + " · Ravi: " + state.raviOutfit + "\n"
                + state.life.storyRuns + " story finishes · " + (state.life.storyNode >= 0 ? "story page " + (state.life.storyNode + 1) : "no story in progress");
    }
}
