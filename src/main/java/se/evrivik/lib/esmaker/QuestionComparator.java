/*
 * Orders questions by their sort order number, ascending or, when built with false, descending by
 * negating the difference.
 */
package se.evrivik.lib.esmaker;

import java.util.Comparator;

final class QuestionComparator implements Comparator<Question>
{
    final boolean ascending;

    QuestionComparator(boolean ascending)
    {
        this.ascending = ascending;
    }

    @Override
    public int compare(Question left, Question right)
    {
        int c = left.getSortOrder() - right.getSortOrder();
        return ascending ? c : -c;
    }
}
