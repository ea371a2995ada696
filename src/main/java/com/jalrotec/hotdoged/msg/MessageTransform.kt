/*
 * Turns plain message text into HTML by wrapping URLs and FTN addresses in anchors. With markdown
 * processing on, convertUrlsToHrefs splits the text around markdown-style links, links each to its
 * target, and runs the URL regex only on the text between them. The FTN pass then runs over the
 * finished HTML, and nodehistUrl is the shared, mutable base for the address links it creates.
 */
package com.jalrotec.hotdoged.msg

import java.io.File

object MessageTransform {
    const val domainPart = "[a-zA-Z0-9]*[a-zA-Z0-9\\-]+"
    const val fileDomainPart = "[a-zA-Z0-9\\-/\\.]" //Задаем набор символов для пути к файлу
    const val tld = "[a-zA-Z][a-zA-Z0-9\\-]*[a-zA-Z0-0]" //Шаблон для доменной зоны
    const val fileDomain = "file:\\/\\/($fileDomainPart)+" //Шаблон для адреса к файлу
    const val domain = "($domainPart\\.)+($tld)" //Шаблон для полного имени, включающий как минимум 1 домен и TLD

    const val ip = "([0-9]{1,3}\\.){3}[0-9]{1,3}" //Шаблон для IP адреса
    const val port = "(:[0-9]+)" //Шаблон для порта
    const val login = "([a-zA-Z0-9.\\-@~_]+@)" //Шаблон для логина
    const val schemes = "(https?|ftp|area)" //Шаблон для url протоколов, поддерживаемых в msg
    const val path = "(\\/[a-zA-Z0-9.\\/\\&\\=\\%\\_\\-\\~\\@,!]*[a-zA-Z0-9#\\/]?)" //Шаблон для пути в url
    const val request = "([a-zA-Z0-9.\\/\\&\\=\\%\\_\\-\\#@:+]*[a-zA-Z0-9\\#@ß\\/])" //Шаблон для запроса с параметрами

    var nodehistUrl: String = "http://nodehist.fidonet.org.ua/?"; //URL для nodehist-ручки

    /**
     * Optional scheme and login, then a file path, domain or IP, then optional port, path and
     * query; group 1 holds the whole match and supplies $1 in replacements.
     */
    val anyUrlRegex = ("(($schemes:\\/\\/)?$login?(($fileDomain$request)|($domain)|($ip))$port?$path?(\\" +
            "?)?$request?)").toRegex(RegexOption.MULTILINE)
    /**
     * Matches [label](target "title") with an optional leading '!'; group 1 is the label, group 2
     * the target, and the title is dropped.
     */
    val uueRegex = """\!?\[(.+?)\]\((.+?)(?: ".*")?\)""".toRegex(RegexOption.MULTILINE)
    /**
     * The lookbehind skips addresses right after "msgid=". For "2:5020/1042.5", group 2 is
     * "2:5020/1042" and group 1 adds ".5".
     */
    val ftnAddressRegex = """(?<!msgid=)(([\d]{1,3}:[\d]{1,4}\/[\d]{1,5})(\.[\d]{1,5})?)""".toRegex(RegexOption.MULTILINE)

    fun convertUrlsToHrefs(text: String,
                           processMarkdown: Boolean,
                           processFTN: Boolean = true,
                           cachePathPrefix: String? = null): String {
        val rc: String
        if (processMarkdown) {
            val sb = StringBuilder()
            var pos = 0
            for (match in uueRegex.findAll(text)) {
                // endInclusive is the last matched index, so pos = end+1 resumes just after the
                // match.
                val end = match.groups[0]?.range?.endInclusive?:text.length
                val start = match.groups[0]?.range?.start?:text.length

                sb.append(anyUrlRegex.replace(text.substring(pos, start), "<a href=\"$1\">$1</a>"))
                var fileName = match.groupValues[2]
                // The prefix is added only when the name does not contain File.pathSeparatorChar.
                if (cachePathPrefix!=null
                        && ! fileName.contains(File.pathSeparatorChar)) {
                    fileName = cachePathPrefix+fileName
                }
                sb.append("<a href=\"$fileName\">${match.groupValues[1]}</a>")
                pos = end+1
            }
            sb.append(anyUrlRegex.replace(text.substring(pos), "<a href=\"$1\">$1</a>"))
            // Anchors built above are also scanned, so endsWithUrlStart must keep addresses inside
            // them unlinked.
            rc =  if (processFTN) convertFtnToHrefs(sb.toString()) else sb.toString()
        } else {
            rc = anyUrlRegex.replace(text, "<a href=\"$1\">$1</a>")
                    .let { if (processFTN) convertFtnToHrefs(it) else it}
        }
        return rc
    }

    private fun convertFtnToHrefs(text: String): String {
        val sb = StringBuilder()
        var pos = 0
        for (match in ftnAddressRegex.findAll(text)) {
            val start = match.groups[0]?.range?.start?:text.length
            val end = match.groups[0]?.range?.endInclusive?:text.length
            val prefix = text.substring(pos, start)
            sb.append(prefix)
            sb.append(
                if (endsWithUrlStart(prefix))
                match.groupValues[0]
            else
                "<a href=\"${nodehistUrl}address=${match.groupValues[2]}\">${match.groupValues[1]}</a>"
            )
            // endInclusive is the last matched index, so pos = end+1 continues right after the
            // address.
            pos = end+1
        }
        sb.append(text.substring(pos))

        return sb.toString()
    }

    /**
     * Whole-string matching with DOT_MATCHES_ALL means only the final character decides, and an
     * empty string returns false; the regex is compiled on each call.
     */
    private fun endsWithUrlStart(text: String): Boolean {
        return ".*[a-zA-Z0-9\\/\\\\=]"
                .toRegex(RegexOption.DOT_MATCHES_ALL).matches(text)
    }
}
