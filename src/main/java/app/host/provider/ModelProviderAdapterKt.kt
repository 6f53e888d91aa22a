@file:JvmName("ModelProviderAdapterKt")

package app.host.provider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

fun Flow<ModelStreamEvent>.textDeltas(): Flow<String> =
    filterIsInstance<ModelStreamEvent.Text>().map { it.delta }
