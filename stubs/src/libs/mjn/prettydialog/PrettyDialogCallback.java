// Stand-in for the PrettyDialog library, which no registry here serves: a button's click.
package libs.mjn.prettydialog;

public interface PrettyDialogCallback {
    void onClick();
}
