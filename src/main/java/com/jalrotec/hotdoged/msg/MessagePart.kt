package com.jalrotec.hotdoged.msg

open class MessagePart(var message: String) {
    val messagePartType: MessagePartType by lazy {
        detectMessagePartType(message)
    }

    val fileName: String? by lazy {
        when (messagePartType) {
            MessagePartType.PART_UUE -> getUUEName()
            else -> null
        }
    }

    private fun getUUEName(): String {
        return Regex(uueStartPattern, setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE)).find(message)!!.groupValues[1].trim()
    }

    private fun detectMessagePartType(message: String): MessagePartType {
        if(isUUE(message)) {
            return MessagePartType.PART_UUE
        } else {
            return MessagePartType.PART_PLAINTEXT
        }
    }

    fun length(): Int {
        return message.length
    }

    fun append(appendix: String) {
        message += appendix
    }

    override fun toString(): String {
        return when(messagePartType) {
            MessagePartType.PART_UUE -> "[UUE-encoded file ${fileName}]"
            else -> message
        }
    }

    /**
     * Determines if message part contains any line of overquotes
     * per given threshold over plaintext
     */
    fun containsOverquoting(overquotingThreshold: Int): Boolean {
        val overquotingRegex = getOverquotingLineRegex(overquotingThreshold)
        if(messagePartType == MessagePartType.PART_PLAINTEXT) {
            return message.split(*charArrayOf()).any {
                overquotingRegex.matches(it)
            }
        }
        return false
    }

    private fun getOverquotingLineRegex(overquotingThreshold: Int) = Regex("$overquotingThreshold", RegexOption.MULTILINE)

    /**
     * Strips overquoting from given part.
     */
    fun deleteOverquoting(overquotingThreshold: Int) {
        val overquotingRegex = getOverquotingLineRegex(overquotingThreshold)
        message = message.split(*charArrayOf()).filter {
            !overquotingRegex.matches(it)
        }.joinToString("\n")
    }

    /**
     * Determines whether the part is unquoted.
     */
    fun isUnquoted(): Boolean {
        return !isQuoted(message)
    }
}
