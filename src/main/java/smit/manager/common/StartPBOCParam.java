package smit.manager.common;

/**
 * 启动PBOC交易参数；流程使用等卡时保存的卡数据
 */
public class StartPBOCParam {
}
