/*
 * Adapts a function to b_2: d forwards its a_2 argument to produceNewData, which must be assigned
 * before the first call.
 */
package app.shadow

import n2.a_2
import n2.b_2

class DataProducerWrapper() : b_2 {
    lateinit var produceNewData: (a_2) -> Any?

    constructor(produceNewData: (a_2) -> Any?) : this() {
        this.produceNewData = produceNewData
    }

    override fun d(
        cause: a_2,
    ): Any? = produceNewData.invoke(cause)
}
