/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean onlyPhysicsField;

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
