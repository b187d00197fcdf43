/*
 * Stores indexed integer values, returns them, and receives typed event messages.
 */
package unnamed;

public interface ViewListener
{
    void setValue(int index, int value);

    int getValueAt(int index);

    void onMessage(int msgType, Event event);
}
