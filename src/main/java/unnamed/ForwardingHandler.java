/*
 * Routes each handler callback to one PacketBuffer. Painter events become record blocks, messages
 * become messages, broadcasts become frames, and plain text goes to the static error log.
 */
package unnamed;

final class ForwardingHandler extends BaseHandler {
   private final PacketBuffer target;

   public ForwardingHandler(PacketBuffer buf) {
      target = buf;
   }

   final protected void forwardEvent(final Painter painter) {
      target.writeRecordBlock(painter);
   }

   final protected void forwardMessage(final ByteText message) {
      target.writeMessage(message);
   }

   final protected void forwardBroadcast(final ByteText message) {
      target.writeFrame(message);
   }

   final protected void forwardText(final String text) {
      PacketBuffer.logError(text);
   }
}
