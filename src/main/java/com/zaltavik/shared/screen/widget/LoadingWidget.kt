/*
 * A widget that adds nothing to Widget's id, stream definitions and header.
 */
package com.zaltavik.shared.screen.widget

import com.zaltavik.shared.screen.definition.DataStreamDefinition

class LoadingWidget(id: String, streamDefinition: List<DataStreamDefinition<*>>) :
        Widget(id, streamDefinition)
