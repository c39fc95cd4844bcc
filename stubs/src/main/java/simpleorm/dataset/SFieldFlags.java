// Stand-in for the host platform: flags of a persistent record's field.
package simpleorm.dataset;

public enum SFieldFlags {
    SPRIMARY_KEY, SMANDATORY, SDESCRIPTIVE
}
