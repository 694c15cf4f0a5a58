// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper (written from this project's calls).
package kd.bos.servicehelper.workflow;

import kd.bos.form.OpenStyle;

/** Workflow services. No workflow engine runs here: no record is in a process. */
public final class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    /** Shows the flow chart of a record's process; a record not in a process is an error. */
    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        throw new IllegalStateException("record " + businessKey + " is not in a workflow process");
    }
}
