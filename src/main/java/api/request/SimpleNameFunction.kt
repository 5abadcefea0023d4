/*
 * A function from a BaseReadCommand to the simple name of its runtime class; the two companion
 * instances behave identically.
 */
package api.request

import app.command.BaseReadCommand

class SimpleNameFunction : Function1<BaseReadCommand, String> {
    override fun invoke(it: BaseReadCommand): String {
        return it.javaClass.simpleName
    }

    companion object {
        val SIMPLE_NAME: SimpleNameFunction = SimpleNameFunction()
        val SIMPLE_NAME_COPY: SimpleNameFunction = SimpleNameFunction()
    }
}
