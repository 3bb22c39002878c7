/*
 * Parses per-unit routing configuration and answers membership questions from it. IP rules become
 * prefix lists and a nested map keyed by the dot-separated parts. User rules become a UnitUserBO
 * holding explicit user ids and modulo ranges. isUserIdInUnitUserBO tests a user id against that
 * BO, and parseUnitUserBOToUnitUserRule regroups it into one UnitUserRule per unit. The only
 * shared state is the logger and the compiled split pattern.
 */
package com.ali.unit.rule.util;

import com.ali.unit.rule.UnitUserRule;
import com.ali.unit.rule.bean.UnitUserBO;
import com.ali.unit.rule.bean.UnitUserRangeBO;
import com.ali.unit.rule.constant.ErrorCode;
import com.ali.unit.rule.util.sort.SortUtil;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class UnitUtil {

    //diamond中按单元配置的中，是各个单元的内容。如果出现了unitdb，说明配置有问题。
    public static boolean isRightOneUnitStrInDiamond(String unitStr){
        if(unitStr == null){
            return false;
        }
        // Trimming first makes a whitespace-only string invalid. The "unitdb" check is
        // case-sensitive.
        unitStr = unitStr.trim();
        if("".equals(unitStr) || unitStr.contains("unitdb")){
            return false;
        }
        return true;
    }

    public static List<String> parseUnitIPRule(String unitIPRule){
        // The trimmed value is assigned back inside the condition, so the split below works on the
        // trimmed text.
        if(unitIPRule == null || "".equals(unitIPRule = unitIPRule.trim())) {
            throw new IllegalArgumentException("unit ip rule cannot be null or empty");
        }
        String[] unitIPDescs = null;

        //配置为以逗号分隔的网段列表
        unitIPDescs = unitIPRule.split(",");

        //转换网段到一个集合中
        List<String> resultList = new ArrayList<String>();
        for(int j = 0; j < unitIPDescs.length; j++){
            // Comma-separated items are not trimmed, so a space after a comma reaches
            // ApacheSubnetUtils as part of the subnet text.
            ApacheSubnetUtils su = new ApacheSubnetUtils(unitIPDescs[j]);
            Set<String> ipPrefixs = su.getIPPrefixs();
            for(String ipPrefix : ipPrefixs){
                // Keeps the first-seen order and drops prefixes that more than one subnet
                // produces.
                if(!resultList.contains(ipPrefix)){
                    resultList.add(ipPrefix);
                }
            }
        }
        return resultList;
    }

    /**
     * Builds nested maps with one level per dot-separated part, and leaves end in empty maps. For
     * example, prefixes "10.1" and "10.2" give {10={1={}, 2={}}}. The set removes duplicate
     * prefixes first.
     */
    public static Map<String, Object> parseUnitIPRulesToMap(List<String> unitIPs){

        Set<String> ipSet = new HashSet<String>();
        ipSet.addAll(unitIPs);
        Map<String, Object> ipMap = new HashMap<String, Object>(256);

        String[] ipArray;
        Map<String, Object> loopMap;
        for(String s : ipSet){
            ipArray = s.split("\\.");
            loopMap = ipMap;
            Object o;
            for(String oneIp : ipArray){
                o = loopMap.get(oneIp);
                if(o == null){
                    o = new HashMap<String, Object>(256);
                    loopMap.put(oneIp, o);
                }
                // Every value stored at any level is created as a HashMap here, so the cast holds.
                loopMap = (Map<String, Object>) o;
            }
        }

        return ipMap;
    }


    private static Logger logger = LogStaticUtil.initLog(UnitUtil.class, "sys/unit_util");

    /**
     * Splits on runs of "(", "%", space, "i", "n", ".", "&" and ")". "(userId % 10000) % 400 in
     * (0..103&254..303)" gives ["", "userId", "10000", "400", "0", "103", "254", "303"]; the
     * leading empty element comes from the opening "(".
     */
    private static final Pattern USER_RULE_SPLIT_PATTERN = Pattern.compile("[(% )in.&]+");

    /**
     * @return 是否有用户规则被解析
     */
    public static boolean parseUnitUserRules(UnitUserBO unitUserBO, String unitName, String unitUserRule){
        //类似于，unitb的规则：unitb=1234
        if(unitUserRule == null || "".equals(unitUserRule = unitUserRule.trim())) {
            return false;
        }

        boolean isActualIdUnitNameMapChanged = false;
        boolean isRangeListChanged = false;

        if(unitUserBO == null){
            unitUserBO = new UnitUserBO();
        }

        Map<Long, String> userActualIdUnitNameMap = unitUserBO.getUserActualIdUnitNameMap();
        List<UnitUserRangeBO> userRangeList = unitUserBO.getUserRangeList();

        if(userActualIdUnitNameMap == null){
            userActualIdUnitNameMap = new HashMap<Long, String>(16);
        }
        if(userRangeList == null){
            userRangeList = new ArrayList<UnitUserRangeBO>();
        }
        String[] userArray;


        //能够解析取模情况下的配置,unitUserRule='(userId % 10000) % 400 in (0..103&254..303)', 表示user规则，是在每个单元的数据库中取模0..266之间为0..266
        // '(userId % 10000) % 15 in (0..0 & 1..1 & 2..2 & 3..3 & 4..4 & 5..5 & 6..6 & 7..7 & 8..8 & 9..9 & 10..10 & 11..11 & 12..12 & 13..13 & 14..14)',
        // unitb=1234,5678&(userId % 1000) % 5 in (90..99)&pctFlag=5

        userArray = unitUserRule.split(",");
        String userStr;
        for(int i = 0; i < userArray.length; i++){
            userStr = userArray[i];
            // Empty items from ",," are skipped. Items are not trimmed, so "1234, 5678" makes
            // Long.valueOf throw NumberFormatException, which propagates to the caller.
            if("".equals(userStr)){
                continue;
            }

            // Any item containing "userId" is a range rule. Every other item must be a plain
            // number, the explicit user id.
            if(userStr.contains("userId")){
                if(parseRangeUsers(unitName, userStr, userRangeList)){
                    isRangeListChanged = true;
                }
            }else{
                // An id listed again, for this or a later unit, is overwritten by the latest unit
                // name.
                userActualIdUnitNameMap.put(Long.valueOf(userStr), unitName);
                isActualIdUnitNameMapChanged = true;
            }
        }
        if(isActualIdUnitNameMapChanged){
            //如果场景是单个的添加或删除，可以优化成只处理修改的内容即可
            unitUserBO.setUserActualIdUnitNameMap(userActualIdUnitNameMap);
        }
        if(isRangeListChanged) {
            unitUserBO.setUserRangeList(userRangeList);
        }
        if(isActualIdUnitNameMapChanged || isRangeListChanged){
            return true;
        }
        return false;
    }

    /**
     * Explicit ids are checked first and win over ranges. A null filterUnitName accepts any unit;
     * otherwise the matched unit must equal it.
     */
    public static boolean isUserIdInUnitUserBO(Long userId, UnitUserBO unitUserBO, String filterUnitName){
        //在此分两步处理。先处理userIdMap中的内容，再处理范围的内容。
        Map<Long, String> userActualIdUnitNameMap = unitUserBO.getUserActualIdUnitNameMap();
        if(userActualIdUnitNameMap != null){
            String unitName = userActualIdUnitNameMap.get(userId);
            if(unitName != null){
                //在userIdMap中找到了，返回单元名，如果提供的单元不为null，就要再判断是否匹配
                if(filterUnitName != null && !filterUnitName.equals(unitName)){
                    return false;
                }else{
                    return true;
                }
            }
        }
        //下面判断范围方式的。
        List<UnitUserRangeBO> userRangeList = unitUserBO.getUserRangeList();
        if(userRangeList == null){
            return false;
        }
        int listSize = userRangeList.size();

        UnitUserRangeBO unitUserRangeBO;
        Long max;
        Long mod;
        Long min;
        String unitName;
        Long userIdLast4;
        Long userIdLast4Mod;
        // Relies on the list being sorted by max ascending. Ranges whose max is below the value
        // are skipped, and the first range with max at or above the value decides. For user
        // 123456: 3456 % 400 = 256, which skips 0..103 and matches 254..303. For a value of 200,
        // 200 < 254 stops the loop and the method returns false.
        for(int i = 0; i < listSize; i++){
            unitUserRangeBO = userRangeList.get(i);
            max = unitUserRangeBO.getMax();
            mod = unitUserRangeBO.getMod();

            // The divisor 10000 is fixed here; the number written after "userId %" in the rule
            // text is never read.
            userIdLast4 = userId % 10000L;
            userIdLast4Mod = userIdLast4 % mod;
            if(userIdLast4Mod > max){
                continue;
            }else{
                min = unitUserRangeBO.getMin();
                if(userIdLast4Mod >= min){
                    unitName = unitUserRangeBO.getUnitName();
                    if(filterUnitName != null && !filterUnitName.equals(unitName)){
                        return false;
                    }else{
                        return true;
                    }
                }else{
                    break;
                }
            }
        }

        return false;
    }


    private static boolean parseRangeUsers(String unitName, String userStr,
                                        List<UnitUserRangeBO> userRangeList) {

        String[] unitUserRuleSnippet = USER_RULE_SPLIT_PATTERN.split(userStr);
        // Six elements is the minimum form: the leading empty element, "userId", the first
        // divisor, the modulus and one min/max pair.
        if (unitUserRuleSnippet.length < 6) {
            logger.error(ErrorCode.USERS_PARSE_EXCEPTION,
                    "user rule format error,should be: (userId % 10000) % x in (y..z),now is: " + userStr);
            return false;
        }
        Long mod = Long.parseLong(unitUserRuleSnippet[3]);
        // Numbers after index 3 are taken as min/max pairs; an unpaired trailing number is
        // ignored. In the example above, (8-4)/2 = 2 ranges, 0..103 and 254..303, each with mod
        // 400.
        int rangeCnt = (unitUserRuleSnippet.length - 4) / 2;
        for (int i = 0; i < rangeCnt; i++) {
            Long min = Long.parseLong(unitUserRuleSnippet[4 + i * 2]);
            Long max = Long.parseLong(unitUserRuleSnippet[5 + i * 2]);
            UnitUserRangeBO unitUserRangeBO = new UnitUserRangeBO(unitName, mod, min, max);
            userRangeList.add(unitUserRangeBO);
        }
        //userRangeList按max来排序（为短路优化提供准备数据）
        SortUtil.sort(userRangeList, new Comparator<UnitUserRangeBO>() {
            public int compare(UnitUserRangeBO o1, UnitUserRangeBO o2) {
                return o1.getMax().compareTo(o2.getMax());
            }
        });
        return true;
    }

    /**
     * Returns null for a null BO. Otherwise the result holds one rule per unit name, with range
     * data and explicit ids merged.
     */
    public static Map<String, UnitUserRule> parseUnitUserBOToUnitUserRule(UnitUserBO unitUserBO){
        if(unitUserBO == null){
            return null;
        }
        Map<String, UnitUserRule> map = new HashMap<String, UnitUserRule>(16);
        Map<Long, String> userActualIdUnitNameMap = unitUserBO.getUserActualIdUnitNameMap();
        List<UnitUserRangeBO> userRangeList = unitUserBO.getUserRangeList();

        if(userRangeList != null){
            for(UnitUserRangeBO unitUserRangeBO : userRangeList){
                String unitName = unitUserRangeBO.getUnitName();
                Long mod = unitUserRangeBO.getMod();
                Long max = unitUserRangeBO.getMax();
                Long min = unitUserRangeBO.getMin();

                //判断当前单元是否已经存在
                UnitUserRule unitUserRule = map.get(unitName);
                // Only the first range seen for a unit is kept, narrowed to int. Later ranges for
                // the same unit add nothing.
                if(unitUserRule == null){
                    unitUserRule = new UnitUserRule(unitName, mod.intValue(), min.intValue(), max.intValue());
                    map.put(unitName, unitUserRule);
                }
            }
        }
        if(userActualIdUnitNameMap != null){
            Map<Long, String> userIds;
            //遍历userIds，放到map中
            for(Map.Entry<Long, String> userIdEntry : userActualIdUnitNameMap.entrySet()){
                Long userId = userIdEntry.getKey();
                String unitName = userIdEntry.getValue();
                UnitUserRule unitUserRule = map.get(unitName);
                if(unitUserRule == null){
                    // Ids are stored as map keys with "" values, used only for membership.
                    userIds = new HashMap<Long, String>();
                    userIds.put(userId, "");
                    unitUserRule = new UnitUserRule(unitName, userIds);
                    map.put(unitName, unitUserRule);
                }else{
                    userIds = unitUserRule.getUserIds();
                    // A unit first created from a range has no id map yet, so a new one is made
                    // and set back on the rule.
                    if(userIds == null){
                        userIds = new HashMap<Long, String>(16);
                    }
                    //ID具体到每个单元不属于范围设置，而是具体的单元就是每个单元的全量。
                    userIds.put(userId, "");
                    unitUserRule.setUserIds(userIds);
                }
            }
        }

        return map;
    }
}
