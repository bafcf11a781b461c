package org.sonar.plugins.jarchitect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IssuesResultParser {
    private final Document document;

    private IssuesResultParser(Document document) {
        this.document = document;
    }

    public static IssuesResultParser fromFile(File file) throws Exception {
        return new IssuesResultParser(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
    }

    /**
     * The issues of the project named projectName, or of every project when it is null.
     */
    public List<JArchitectIssue> parse(String projectName) {
        List<JArchitectIssue> issues = new ArrayList<>();
        NodeList projects = document.getElementsByTagName("Project");
        for (int p = 0; p < projects.getLength(); p++) {
            Element project = (Element) projects.item(p);
            if (projectName == null || projectName.equals(project.getAttribute("Name"))) {
                NodeList elements = project.getElementsByTagName("Issue");
                for (int i = 0; i < elements.getLength(); i++) {
                    Element issue = (Element) elements.item(i);
                    issues.add(new JArchitectIssue(issue.getAttribute("Rule"), new File(issue.getAttribute("File")),
                            Integer.parseInt(issue.getAttribute("Line")), issue.getAttribute("Message"),
                            issue.getAttribute("Severity"), Integer.parseInt(issue.getAttribute("Debt"))));
                }
            }
        }
        return issues;
    }
}
