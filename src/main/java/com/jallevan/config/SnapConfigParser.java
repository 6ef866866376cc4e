/*
 * Pulls 22 raw string values out of tagged text into an AlarmState: five single settings, seven
 * schedule entries and ten area entries. parse calls one extractor per field. Each extractor finds
 * the first opening tag and the first closing tag for its name with indexOf and returns the text
 * between them. It returns "" when either tag is not found at an index above zero. The extractors
 * share no state, so their order in parse does not matter, and no real XML parsing, unescaping or
 * trimming is done.
 */
package com.jallevan.config;

/**
 * 抓拍配置解析器
 * <p>
 * 从设备返回的 XML 格式抓拍配置数据中提取报警相关配置信息。
 * 处理的参数包括：
 * <ul>
 *     <li>isEnable / linkage / snapInterval / sensitivity / triggerInterval - 基本参数</li>
 *     <li>schedule0~schedule6 - 布防时间</li>
 *     <li>area0~area9 - 十个检测区域的参数</li>
 * </ul>
 *
 * @see AlarmState - 解析结果数据结构
 */
public class SnapConfigParser {

    /**
     * 解析抓拍配置数据
     * <p>
     * 每个参数通过查找对应的开始标签和结束标签来提取字符串值，
     * 提取失败时返回空字符串 ""
     *
     * @param data 设备返回的抓拍配置 XML 字符串
     * @return 包含所有报警配置参数的 AlarmState 对象
     */
    public static AlarmState parse(String data) {
        // Each field is a separate scan of data; null data throws NullPointerException in the
        // first extractor.
        AlarmState result = new AlarmState();
        result.isEnable = extractIsEnable(data);
        result.linkage = extractLinkage(data);
        result.snapInterval = extractSnapInterval(data);
        result.sensitivity = extractSensitivity(data);
        result.triggerInterval = extractTriggerInterval(data);
        result.schedule0 = extractSchedule0(data);
        result.schedule1 = extractSchedule1(data);
        result.schedule2 = extractSchedule2(data);
        result.schedule3 = extractSchedule3(data);
        result.schedule4 = extractSchedule4(data);
        result.schedule5 = extractSchedule5(data);
        result.schedule6 = extractSchedule6(data);
        result.area0 = extractArea0(data);
        result.area1 = extractArea1(data);
        result.area2 = extractArea2(data);
        result.area3 = extractArea3(data);
        result.area4 = extractArea4(data);
        result.area5 = extractArea5(data);
        result.area6 = extractArea6(data);
        result.area7 = extractArea7(data);
        result.area8 = extractArea8(data);
        result.area9 = extractArea9(data);
        return result;
    }

    /** 提取 isEnable 参数字符串值 */
    private static String extractIsEnable(String data) {
        int start = data.indexOf("<isEnable>");
        int end = data.indexOf("</isEnable>");
        // start + 10 skips the ten-character "<isEnable>" tag: in x<isEnable>1</isEnable> start is
        // 1, so the cut runs from 11 to the closing tag at 12, giving "1". A tag at offset 0
        // counts as missing, and a closing tag found before the opening one puts begin past end
        // and throws.
        return (start > 0 && end > 0) ? data.substring(start + 10, end) : "";
    }

    /** 提取 linkage 参数字符串值 */
    private static String extractLinkage(String data) {
        int start = data.indexOf("<linkage>");
        int end = data.indexOf("</linkage>");
        // The offset 9 is the length of "<linkage>"; renaming the tag means changing this constant
        // with it.
        return (start > 0 && end > 0) ? data.substring(start + 9, end) : "";
    }

    /** 提取 snapInterval 参数字符串值 */
    private static String extractSnapInterval(String data) {
        int start = data.indexOf("<snapInterval>");
        int end = data.indexOf("</snapInterval>");
        // "<snapInterval>" is 14 characters; the value is returned as text, not as a number.
        return (start > 0 && end > 0) ? data.substring(start + 14, end) : "";
    }

    /** 提取 sensitivity 参数字符串值 */
    private static String extractSensitivity(String data) {
        int start = data.indexOf("<sensitivity>");
        int end = data.indexOf("</sensitivity>");
        // 13 is the length of "<sensitivity>".
        return (start > 0 && end > 0) ? data.substring(start + 13, end) : "";
    }

    /** 提取 triggerInterval 参数字符串值 */
    private static String extractTriggerInterval(String data) {
        int start = data.indexOf("<triggerInterval>");
        int end = data.indexOf("</triggerInterval>");
        // 17 is the length of "<triggerInterval>"; only the first pair of tags is read, so any
        // repeated tags after it are ignored.
        return (start > 0 && end > 0) ? data.substring(start + 17, end) : "";
    }

    /** 提取 schedule0 参数字符串值 */
    private static String extractSchedule0(String data) {
        int start = data.indexOf("<schedule0>");
        int end = data.indexOf("</schedule0>");
        // The tags "<schedule0>" through "<schedule6>" are 11 characters each, hence the same
        // offset 11 in all seven schedule extractors.
        return (start > 0 && end > 0) ? data.substring(start + 11, end) : "";
    }

    /** 提取 schedule1 参数字符串值 */
    private static String extractSchedule1(String data) {
        int start = data.indexOf("<schedule1>");
        int end = data.indexOf("</schedule1>");
        return (start > 0 && end > 0) ? data.substring(start + 11, end) : "";
    }

    /** 提取 schedule2 参数字符串值 */
    private static String extractSchedule2(String data) {
        int start = data.indexOf("<schedule2>");
        int end = data.indexOf("</schedule2>");
        return (start > 0 && end > 0) ? data.substring(start + 11, end) : "";
    }

    /** 提取 schedule3 参数字符串值 */
    private static String extractSchedule3(String data) {
        int start = data.indexOf("<schedule3>");
        int end = data.indexOf("</schedule3>");
        return (start > 0 && end > 0) ? data.substring(start + 11, end) : "";
    }

    /** 提取 schedule4 参数字符串值 */
    private static String extractSchedule4(String data) {
        int start = data.indexOf("<schedule4>");
        int end = data.indexOf("</schedule4>");
        return (start > 0 && end > 0) ? data.substring(start + 11, end) : "";
    }

    /** 提取 schedule5 参数字符串值 */
    private static String extractSchedule5(String data) {
        int start = data.indexOf("<schedule5>");
        int end = data.indexOf("</schedule5>");
        return (start > 0 && end > 0) ? data.substring(start + 11, end) : "";
    }

    /** 提取 schedule6 参数字符串值 */
    private static String extractSchedule6(String data) {
        int start = data.indexOf("<schedule6>");
        int end = data.indexOf("</schedule6>");
        // schedule6 is the seventh and last schedule entry that parse reads.
        return (start > 0 && end > 0) ? data.substring(start + 11, end) : "";
    }

    /** 提取 area0 参数字符串值 */
    private static String extractArea0(String data) {
        int start = data.indexOf("<area0>");
        int end = data.indexOf("</area0>");
        // The tags "<area0>" through "<area9>" are 7 characters each; the inner text is returned
        // as is, including any nested markup between the tags.
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area1 参数字符串值 */
    private static String extractArea1(String data) {
        int start = data.indexOf("<area1>");
        int end = data.indexOf("</area1>");
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area2 参数字符串值 */
    private static String extractArea2(String data) {
        int start = data.indexOf("<area2>");
        int end = data.indexOf("</area2>");
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area3 参数字符串值 */
    private static String extractArea3(String data) {
        int start = data.indexOf("<area3>");
        int end = data.indexOf("</area3>");
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area4 参数字符串值 */
    private static String extractArea4(String data) {
        int start = data.indexOf("<area4>");
        int end = data.indexOf("</area4>");
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area5 参数字符串值 */
    private static String extractArea5(String data) {
        int start = data.indexOf("<area5>");
        int end = data.indexOf("</area5>");
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area6 参数字符串值 */
    private static String extractArea6(String data) {
        int start = data.indexOf("<area6>");
        int end = data.indexOf("</area6>");
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area7 参数字符串值 */
    private static String extractArea7(String data) {
        int start = data.indexOf("<area7>");
        int end = data.indexOf("</area7>");
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area8 参数字符串值 */
    private static String extractArea8(String data) {
        int start = data.indexOf("<area8>");
        int end = data.indexOf("</area8>");
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }

    /** 提取 area9 参数字符串值 */
    private static String extractArea9(String data) {
        int start = data.indexOf("<area9>");
        int end = data.indexOf("</area9>");
        // area9 is the last field filled; like the others, it yields "" when either of its tags is
        // missing.
        return (start > 0 && end > 0) ? data.substring(start + 7, end) : "";
    }
}
