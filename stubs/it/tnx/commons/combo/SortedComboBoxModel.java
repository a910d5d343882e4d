// Stand-in for the maker's sorted model (no registry serves it): items kept in text order.
package it.tnx.commons.combo;

import javax.swing.DefaultComboBoxModel;

public class SortedComboBoxModel<E> extends DefaultComboBoxModel<E> {

    @Override
    public void addElement(E item) {
        int i = 0;
        while (i < getSize() && String.valueOf(getElementAt(i)).compareTo(String.valueOf(item)) <= 0) {
            i++;
        }
        insertElementAt(item, i);
    }
}
