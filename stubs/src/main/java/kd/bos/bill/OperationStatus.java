// Stand-in for the Kingdee Cosmic platform class kd.bos.bill.OperationStatus (written from this project's calls).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
