/*
 * Empty class with no fields or methods; instances carry no data.
 */
package versionx.complaintEntry.GetterSetter;

public class FieldInfo {
}
