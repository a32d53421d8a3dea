/*
 * Loads a reference sequence and builds its display title from the name, turning the first
 * occurrence of the linked gene's symbol into an HTML link to that gene's page.
 */
package org.dramevel.webapp.webwork.view;

import org.dramevel.api.ReferenceSequence;

public class ViewReferenceSequence extends AbstractViewTabbedObjectAction<ReferenceSequence> {
    private ReferenceSequence m_referenceSequence;
    private String m_title;
    
    public ReferenceSequence getReferenceSequence() {
        return m_referenceSequence;
    }

    public String getTitle() {
        return m_title;
    }

    @Override
    public String execute() throws Exception {
        m_referenceSequence = getObject();
        m_title = m_referenceSequence.getName();
        if (m_referenceSequence.getGene() != null) {
            String symbol = m_referenceSequence.getGene().getSymbol();
            // Only the first match is linked: name "X1 var", symbol "X1" and accession "G7" give
            // idx 0 and the title <a href="/gene/G7">X1</a> var; with no gene or no match the
            // title stays the plain name.
            int idx = m_title.indexOf(symbol);
            if (idx != -1) {
                StringBuilder builder = new StringBuilder();
                    builder.append(m_title.substring(0, idx));
                    builder.append("<a href=\"/gene/");
                    builder.append(m_referenceSequence.getGene().getAccessionId());
                    builder.append("\">");
                    builder.append(symbol);
                    builder.append("</a>");
                    builder.append(m_title.substring(idx + symbol.length()));
                    m_title = builder.toString();
            }
        }

        return SUCCESS;
    }
}
