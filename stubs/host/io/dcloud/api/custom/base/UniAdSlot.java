package io.dcloud.api.custom.base;

/**
 * Stand-in for the uni-app host's ad slot (not the real runtime): what the page asked for.
 * Width and height are in pixels.
 */
public class UniAdSlot {
    private final String slotId;
    private final int width;
    private final int height;
    private final String userId;
    private final String extra;

    public UniAdSlot(String slotId, int width, int height, String userId, String extra) {
        this.slotId = slotId;
        this.width = width;
        this.height = height;
        this.userId = userId;
        this.extra = extra;
    }

    public String getSlotId() {
        return slotId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return extra;
    }
}
