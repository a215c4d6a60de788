/*
 * Sorts strings in descending order by swapping the compareTo operands.
 */
package com.tellelia.scan2pdf;

import java.util.Comparator;

class RevStrComp implements Comparator<String> {
    public int compare(String as,String bs) {                 
        return bs.compareTo(as);
    }
}
