// Stand-in for the Kingdee Cosmic platform class kd.bos.mvc.report.ReportView (written from this project's calls).
package kd.bos.mvc.report;

import kd.bos.mvc.base.BaseView;

/** The view of a report form. */
public class ReportView extends BaseView {
}
