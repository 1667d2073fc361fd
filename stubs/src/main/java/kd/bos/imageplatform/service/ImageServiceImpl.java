/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.imageplatform.service;

/** The image service the project's service factory lists under "ImageService"; no member is called. */
public class ImageServiceImpl {
}
