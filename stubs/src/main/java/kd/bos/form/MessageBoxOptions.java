// Stand-in of the host platform: the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    /**
     * Only None exists here, while the platform's enum also has button sets such as OKCancel and
     * YesNo.
     */
    None
}
