/*
 * Marker interface with no members; any class may implement it.
 */
package com.zaltavik.shared.workflow

interface WorkflowActionRunner
