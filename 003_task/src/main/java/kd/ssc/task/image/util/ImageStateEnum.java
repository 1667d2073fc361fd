/*
 * Holds image-state codes as string constants, with two fixed instances wrapping some of them; the
 * private constructor stops other instances from being made, and value() returns the wrapped code.
 */
package kd.ssc.task.image.util;

public class ImageStateEnum  {
    private String value;
    public static final String HAS_IMAGE_VALUE = "2";
    public static final String RESCAN_IAMGE_VALUE = "3";
    public static final String REUPLOAD_IMAGE_VALUE = "4";
    public static final ImageStateEnum HAS_IMAGE = new ImageStateEnum("HAS_IMAGE", HAS_IMAGE_VALUE);
    public static final ImageStateEnum REUPLOAD_IMAGE = new ImageStateEnum("REUPLOAD_IMAGE", REUPLOAD_IMAGE_VALUE);

    private ImageStateEnum(String name, String imageStateEnum) {
        value = imageStateEnum;
    }

    public String value() {
        return value;
    }
}
