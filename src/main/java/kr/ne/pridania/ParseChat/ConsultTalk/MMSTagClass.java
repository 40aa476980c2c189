/*
 * Mutable pair of public ints, index and position, with no behaviour.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

public class MMSTagClass {
    public int index;
    public int position;
}
