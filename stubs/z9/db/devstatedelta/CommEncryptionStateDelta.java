// Stand-in for the host platform's comm encryption state delta.
package z9.db.devstatedelta;

import z9.om.dev.state.CommEncryptionState;

public class CommEncryptionStateDelta extends DevAspectStateDelta {
    public CommEncryptionStateDelta(CommEncryptionState state) { super("COMM_ENCRYPTION", state, null); }
}
