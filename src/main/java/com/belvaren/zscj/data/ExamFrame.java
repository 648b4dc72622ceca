package com.belvaren.zscj.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 正在进行的考试的共享状态：Exam 写入，ShowQuestion 与 AnswerAnalyze 读取
 */
public class ExamFrame {
    /** 本套试卷的全部试题（服务器返回的 results） */
    public static List<Map<String, Object>> sAllQuestionList = new ArrayList<Map<String, Object>>();
    /** 当前显示的试题下标，从0开始 */
    public static int sCurrentNo;
    /** 每道题我的答案，未答为 null */
    public static List<String> sMyAnswers = new ArrayList<String>();
    /** 每道题是否答对 */
    public static List<Boolean> sMyCorrectStatistics = new ArrayList<Boolean>();
    /** 试题数量 */
    public static int sQuestionQuantity;
}
