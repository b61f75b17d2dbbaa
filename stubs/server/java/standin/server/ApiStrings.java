// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The string resources of src/main/res/values/api.xml: name -> value (paths, header names, keys). */
public class ApiStrings {
    public static final String FILE = "src/main/res/values/api.xml";

    private final Map<String, String> values = new LinkedHashMap<>();

    public ApiStrings(File file) {
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                String v = e.getTextContent().trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                values.put(e.getAttribute("name"), v.replace("\\'", "'").replace("\\\"", "\""));
            }
        } catch (Exception e) {
            throw new IllegalStateException("standin: cannot read " + file.getAbsolutePath(), e);
        }
    }

    /** The value of a string, or null. */
    public String get(String name) {
        return values.get(name);
    }
}
