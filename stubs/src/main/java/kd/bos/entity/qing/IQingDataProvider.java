/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.qing;

/** Supplies analysis data page by page: column metadata and rows. */
public interface IQingDataProvider {
    QingMeta getMeta(String qingPageId);

    QingData getData(String qingPageId, int start, int limit);
}
