/**
 * Told when a packet channel closes.
 */
public interface ChannelListener {
    /**
     * Called when a channel's link ends; ServerSession uses it to drop that link from its list.
     */
    void onLinkClosed(PacketChannel channel);
}
