/*
 * Pairs two Workflow references, one for reports and one for emergencies, in a mutable holder
 * whose equality is the equality of both workflows.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.workflow.Workflow;

public class MapWorkflowRepository {

    /**
     * Either workflow may be null; equals treats two nulls in the same slot as a match.
     */
    private Workflow reportWorkflow;
    private Workflow emergencyWorkflow;
    
    public Workflow getReportWorkflow() {
        return reportWorkflow;
    }
    public void setReportWorkflow(Workflow reportWorkflow) {
        this.reportWorkflow = reportWorkflow;
    }
    public Workflow getEmergencyWorkflow() {
        return emergencyWorkflow;
    }
    public void setEmergencyWorkflow(Workflow emergencyWorkflow) {
        this.emergencyWorkflow = emergencyWorkflow;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((emergencyWorkflow == null) ? 0 : emergencyWorkflow.hashCode());
        result = prime * result + ((reportWorkflow == null) ? 0 : reportWorkflow.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof means a subclass instance never equals a plain
        // MapWorkflowRepository.
        if (getClass() != obj.getClass())
            return false;
        MapWorkflowRepository other = (MapWorkflowRepository) obj;
        if (emergencyWorkflow == null) {
            if (other.emergencyWorkflow != null)
                return false;
        } else if (!emergencyWorkflow.equals(other.emergencyWorkflow))
            return false;
        if (reportWorkflow == null) {
            if (other.reportWorkflow != null)
                return false;
        } else if (!reportWorkflow.equals(other.reportWorkflow))
            return false;
        return true;
    }
    
    
}
