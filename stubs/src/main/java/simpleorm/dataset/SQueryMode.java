// Stand-in for the host platform: how a persistent record is read.
package simpleorm.dataset;

public enum SQueryMode {
    SREAD_ONLY,
    SREAD_WRITE
}
