package com.mivaria.operate.dll.WebClient;

/**
 * <p>
 * One web engine rule: the script file pattern and the words to replace in it
 */
public class WebEngineInfo {
    /**
     * A regular expression searched anywhere in the script path.
     */
    public final String matchReg;
    /**
     * The literal "null" turns the rule off.
     */
    public final String changeWord;
    public final String replaceWord;

    public WebEngineInfo(String matchReg, String changeWord, String replaceWord) {
        this.matchReg = matchReg;
        this.changeWord = changeWord;
        this.replaceWord = replaceWord;
    }
}
