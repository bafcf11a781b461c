/*
 * Reads a JArchitect XML report into memory once and answers two queries on it. One query returns
 * the issues, optionally limited to a single project by the Name attribute of each issue's parent
 * element. The other returns a map from rule key to rule name. fromFile parses the file before any
 * query, so parse and rules can be called repeatedly and in any order on the same document.
 */
package org.sonar.plugins.jarchitect;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IssuesResultParser {
    private final Document document;

    private IssuesResultParser(Document document) {
        this.document = document;
    }

    /**
     * The whole file is parsed here, so an unreadable or malformed report throws before any parser
     * exists.
     */
    public static IssuesResultParser fromFile(File file) throws Exception {
        return new IssuesResultParser(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
    }

    /** The issues of the Project named projectName, or of all when it is null. */
    public List<JArchitectIssue> parse(String projectName) {
        List<JArchitectIssue> issues = new ArrayList<>();
        // getElementsByTagName searches the entire document in document order, so Issue elements
        // at any depth are found.
        NodeList elements = document.getElementsByTagName("Issue");
        for (int i = 0; i < elements.getLength(); i++) {
            Element issue = (Element) elements.item(i);
            // Only the direct parent's Name is compared; with projectName "demo", an Issue under a
            // Project named "other" is skipped.
            if (projectName == null || projectName.equals(((Element) issue.getParentNode()).getAttribute("Name"))) {
                // Line and Debt go through Integer.parseInt, so one non-numeric value throws
                // NumberFormatException and aborts the whole parse instead of skipping that issue.
                issues.add(new JArchitectIssue(issue.getAttribute("Rule"), new File(issue.getAttribute("File")),
                        Integer.parseInt(issue.getAttribute("Line")), issue.getAttribute("Message"),
                        issue.getAttribute("Severity"), Integer.parseInt(issue.getAttribute("Debt"))));
            }
        }
        return issues;
    }

    public Map<String, String> rules() {
        // LinkedHashMap keeps document order, and a repeated Key keeps its first position but
        // takes the last Name.
        Map<String, String> rules = new LinkedHashMap<>();
        NodeList elements = document.getElementsByTagName("Rule");
        for (int i = 0; i < elements.getLength(); i++) {
            Element rule = (Element) elements.item(i);
            rules.put(rule.getAttribute("Key"), rule.getAttribute("Name"));
        }
        return rules;
    }
}
