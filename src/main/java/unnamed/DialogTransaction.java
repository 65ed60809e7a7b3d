/*
 * Fragment transaction on a HostFragmentManager: collects added dialogs and commits them in one
 * transaction. Operation 1 is "add".
 */
package unnamed;

import androidx.fragment.app.FragmentTransaction;

/**
 * Begins one FragmentTransaction on the manager's fragments when built, and every addOperation
 * goes into it; operation codes other than OP_ADD are ignored. reorderingAllowed is read only
 * inside commit, so it must be set before then. commit returns the transaction's commit id, and it
 * may run only once per instance.
 */
public final class DialogTransaction {
    public static final int OP_ADD = 1;

    public final HostFragmentManager manager;
    public boolean reorderingAllowed;
    private final FragmentTransaction transaction;

    public DialogTransaction(HostFragmentManager manager) {
        this.manager = manager;
        this.transaction = manager.fragments.beginTransaction();
    }

    public void addOperation(int containerId, BaseDialog dialog, String tag, int op) {
        if (op == OP_ADD) {
            transaction.add(containerId, dialog, tag);
        }
    }

    public int commit(boolean allowStateLoss) {
        transaction.setReorderingAllowed(reorderingAllowed);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
