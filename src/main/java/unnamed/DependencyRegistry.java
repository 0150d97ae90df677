/*
 * Loads class and method dependency records from XML resources and answers queries over them.
 * loadResource finds a classpath resource and hands its stream to parseXml. parseXml turns each
 * class element into a ClassDependency with its dependent entries and MethodDependency children,
 * then appends it to the classes list. getAllDependencies and getPackageNames read that list, so
 * they reflect only the resources loaded before the call. A static instance serves as a shared
 * default.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DependencyRegistry implements DependencyProvider {

    /**
     * Returns the registry built when the class is initialised; registries built with the
     * constructor have their own separate lists.
     */
    public static DependencyProvider getInstance() {
        return instance;
    }

    public DependencyRegistry() {
        classes = new ArrayList<ClassDependency>();
    }

    @Override
    public void loadResource(String resource) throws IOException, ParserConfigurationException, SAXException {
        if (resource == null) {
            return;
        } else {
            InputStream stream = DependencyRegistry.class.getClassLoader().getResourceAsStream(resource);
            parseXml(stream);
            return;
        }
    }

    @Override
    public List<DependencyItem> getAllDependencies() {
        List<DependencyItem> deps = new ArrayList<DependencyItem>();
        for (Iterator<ClassDependency> iterator = classes.iterator(); iterator.hasNext(); ) {
            ClassDependency classDep = iterator.next();
            deps.add(classDep);
        }

        ClassDependency classDep;
        // The addAll sits in the update clause, so it runs after each classDep has been read.
        for (Iterator<ClassDependency> iterator1 = classes.iterator(); iterator1.hasNext(); deps.addAll(classDep.getMethods())) {
            classDep = iterator1.next();
        }

        return deps;
    }

    @Override
    public Set<String> getPackageNames() {
        Set<String> keyset = new TreeSet<String>();
        for (Iterator<ClassDependency> iterator = classes.iterator(); iterator.hasNext(); ) {
            ClassDependency classDep = iterator.next();
            addNonEmptyKeys(keyset, classDep.getDependents());
            for (Iterator<MethodDependency> iterator1 = classDep.getMethods().iterator(); iterator1.hasNext(); ) {
                MethodDependency methodDep = iterator1.next();
                addNonEmptyKeys(keyset, methodDep.getDependents());
            }

        }

        return keyset;
    }

    /**
     * Skips null and empty keys, and changes the given set in place.
     */
    public final void addNonEmptyKeys(Set<String> set, Map<String, String> map) {
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (key != null && !"".equals(key)) {
                set.add(key);
            }
        }

    }

    /**
     * A null stream returns with nothing added. If a name, module or since attribute is missing,
     * getNamedItem returns null and the getNodeValue call throws NullPointerException; classes
     * finished before that point stay in the list.
     */
    public void parseXml(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        if (stream == null) {
            return;
        }
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.parse(stream);
        Element root = document.getDocumentElement();
        // Matches class elements at any depth, in document order.
        NodeList classNodes = root.getElementsByTagName("class");
        int i = 0;
        while (i < classNodes.getLength()) {
            Node node = classNodes.item(i);
            String className = node.getAttributes().getNamedItem("name").getNodeValue();
            ClassDependency classDep = new ClassDependency(className);
            // Reads only direct children named dependent or method; text, comments and other
            // elements are skipped.
            NodeList nodes = node.getChildNodes();
            int c = 0;
            while (c < nodes.getLength()) {
                Node n = nodes.item(c);
                String nodeName = n.getNodeName();
                if ("dependent".equals(nodeName)) {
                    String moduleName = n.getAttributes().getNamedItem("module").getNodeValue();
                    String since = n.getAttributes().getNamedItem("since").getNodeValue();
                    classDep.addDependent(moduleName, since);
                }
                if ("method".equals(nodeName)) {
                    String methodName = n.getAttributes().getNamedItem("name").getNodeValue();
                    MethodDependency methodDep = new MethodDependency(className, methodName);
                    // signature is optional and stays unset when the attribute is absent.
                    Node signatureNode = n.getAttributes().getNamedItem("signature");
                    if (signatureNode != null) {
                        methodDep.setSignature(signatureNode.getNodeValue());
                    }
                    NodeList methodNodes = n.getChildNodes();
                    int b = 0;
                    // Walks the method's direct children, and the break ends the loop after the
                    // last one.
                    do {
                        if (b >= methodNodes.getLength()) {
                            break;
                        }
                        Node mn = methodNodes.item(b);
                        if ("dependent".equals(mn.getNodeName())) {
                            String methodModule = mn.getAttributes().getNamedItem("module").getNodeValue();
                            String methodSince = mn.getAttributes().getNamedItem("since").getNodeValue();
                            methodDep.addDependent(methodModule, methodSince);
                        }
                        b++;
                    } while (true);
                    classDep.getMethods().add(methodDep);
                }
                c++;
            }
            classes.add(classDep);
            i++;
        }
    }

    /**
     * Filled only by parseXml, in the order the classes are read.
     */
    public List<ClassDependency> classes;
    public static DependencyProvider instance = new DependencyRegistry();
}
