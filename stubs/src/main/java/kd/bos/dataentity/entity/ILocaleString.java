// Stand-in of the host platform: a text with a value for the current locale.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
