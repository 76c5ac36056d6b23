/*
 * Exposes HR work-role, reporting, message-center, strategy and business-unit lookups as a thin
 * facade: every method hands its arguments to a static helper (WorkRolesServiceHelper,
 * PersonRoleRelServiceHelper, PermFilesServiceHelper, MsgCenterServiceHelper,
 * StrategyServiceHelper, HRBUCAServiceHelper or EmpGroupServiceHelper) and returns that helper's
 * result unchanged. The class has no fields, so calls share no state here and need no order among
 * themselves. Only a few methods reshape input first: single-person role assignment wraps the
 * person in a list, getSuperiors builds one parameter map per id, and the two permission-file
 * lookups differ only by a boolean flag.
 */
package kd.hr.hbss.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.PersonRelaitionModel;
import kd.hr.hbss.bussiness.servicehelper.EmpGroupServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.HRBUCAServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.PersonRoleRelServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.WorkRolesServiceHelper;
import kd.hr.hbss.mservice.api.IHBSSService;

/**
 * hr-hbss-mservice
 * Mservice 的实现类
 */
public class HBSSService implements IHBSSService {

    //工作角色维度实体开放的接口
    /*
     * 根据角色Id获取其所属业务团队的活跃负责角色
     * key-RoleId：角色Id
     * 返回参数：业务团队活跃负责角色
     * */
    @Override
    public DynamicObject getMainChargeRoleByRoleId(Long roleId) {
        // Result comes straight from the helper; this layer adds no null check, so a role with no
        // team or no active charge role yields whatever the helper returns.
        return WorkRolesServiceHelper.getMainChargeRoleByRoleId(roleId);
    }

    /*
     * 根据角色Id获取其所属业务团队
     * key-RoleId：角色Id
     * 返回参数：所属业务团队Id
     * */
    @Override
    public Long getOrgIdByRoleId(Long roleId) {
        return WorkRolesServiceHelper.getOrgIdByRoleId(roleId);
    }

    /*
     * 根据角色Id获取角色
     * key-RoleId：角色Id
     * 返回参数：角色
     * */
    @Override
    public DynamicObject getRoleByRoleId(Long roleId) {
        return WorkRolesServiceHelper.getRoleByRoleId(roleId);
    }

    /*
     * 根据岗位Id查询其工作角色
     * key-PositionId：岗位Id
     * 返回参数：角色Id
     * */
    @Override
    public Long getRoleIdByPositionId(Long positionId) {
        return WorkRolesServiceHelper.getRoleIdByPositionId(positionId);
    }

    /*
     * 根据业务团队id查询活跃负责角色
     * key-orgId：业务团队Id
     * 返回参数:活跃负责角色
     * */
    @Override
    public DynamicObject getMainChargeRoleByOrgId(Long orgId) {
        return WorkRolesServiceHelper.getMainChargeRoleByOrgId(orgId);
    }

    /*
     * 根据业务团队id查询非活跃负责角色
     * key-orgId：业务团队Id
     * 返回参数:非活跃负责角色
     * */
    @Override
    public DynamicObject[] getNotMainChargeRoleByOrgId(Long orgId) {
        // Unlike the active lookup above, this returns an array, since a team can have several
        // non-active charge roles next to its one active one.
        return WorkRolesServiceHelper.getNotMainChargeRoleByOrgId(orgId);
    }

    /*
     * 根据RoleId获取Position
     * key-RoleId：角色Id
     * 返回参数: Position
     * */
    @Override
    public DynamicObject getPositionByRoleId(Long roleId) {
        return WorkRolesServiceHelper.getPositionByRoleId(roleId);
    }

    /* 根据组织Id、工作角色和上级角色创建或更新汇报关系
    * */
    @Override
    public void createNewReportingRelation(DynamicObject role, Long adminorgId, DynamicObject parentRole, String enable) {
        // The enable flag travels as a String and is not parsed here; role, org id and parent role
        // reach the helper in the same order they arrive.
        WorkRolesServiceHelper.createNewReportingRelation(role, adminorgId, parentRole, enable);
    }

    /*
     * 启用汇报关系
     * key-RoleId：角色Id
     * */
    @Override
    public void enableReportingRelation(Long roleId) {
        WorkRolesServiceHelper.enableReportingRelation(roleId);
    }

    /*
     * 根据角色id获取汇报关系
     * key-RoleId：角色Id
     * 返回参数:汇报关系
     * */
    @Override
    public DynamicObject getReportingRelationByRoleId(Long roleId) {
        return WorkRolesServiceHelper.getReportingRelationByRoleId(roleId);
    }

    /*
     * 禁用角色的汇报关系
     * key-RoleId：角色Id
     * */
    @Override
    public void disableReportingRelation(Long roleId) {
        WorkRolesServiceHelper.disableReportingRelation(roleId);
    }

    /*
     * 添加工作角色和人关系
     * RoleId ：角色ID
     * person: 人员信息
     * date: 生效日期
     * */
    @Override
    public void addNewPersonRoleRelations(Long roleId, Map<String, Object> person, Date date) {
        // Wraps the one person map in a one-element list so the list-taking addNewRelations
        // overload can be reused; a single call with person P becomes addNewRelations(roleId, [P],
        // date).
        List<Map<String, Object>> personList = new ArrayList<Map<String, Object>>();
        personList.add(person);
        PersonRoleRelServiceHelper.addNewRelations(roleId, personList, date);
    }

    /*
     * 删除工作角色和人关系
     * roleId, //角色ID
     * personId　//人员ID
     * personModel,　//人员类型
     * endDate ,结束日期
     * */
    @Override
    public void deletePersonRoleRelations(Long roleId, Long personId, String personModel, Date endDate) {
        PersonRoleRelServiceHelper.deleteRelation(roleId, personId, personModel, endDate);
    }

    /* 根据人员Id查询关联的工作角色
     * personId : 人员id
     * 返回参数:工作角色
     * */
    @Override
    public DynamicObjectCollection getRoleByPersonId(Long personId) {
        // Forwards to the plural-named getRolesByPersonId; the collection is returned as the
        // helper builds it.
        return WorkRolesServiceHelper.getRolesByPersonId(personId);
    }

    /* 根据组织Id集合查询业务团队主要负责人
     * orgIdList:　组织ID
     * */
    @Override
    public DynamicObject[] getMainChargePeoByOrgId(List<Long> orgIdList) {
        // The whole id list goes to the helper in one call, so the lookup is batched rather than
        // repeated per org.
        return PersonRoleRelServiceHelper.getMainChargePeoByOrgId(orgIdList);
    }

    /* 根据用户Id查询可关联业务团队 除拥有角色业务团队外
     * key-userId：用户Id
     * 返回参数:业务团队Id集合
     * */
    @Override
    public List<Long> getOrgListFromPermFiles(Long userId) {
        // Shares its helper with getAllOrgListFromPermFiles; the only difference is this true flag
        // versus false there, which is all that separates the narrower list from the full one.
        return PermFilesServiceHelper.getOrgListFromPermFiles(userId, true);
    }

    /* 添加工作角色和人关系
     * roleIds, //角色ID集合
     * personMap　//人员信息
     * effectDate ,生效日期
     * */
    @Override
    public void addNewPersonRolesRelations(List<Long> roleIds, Map<String, Object> personMap, Date effectDate) {
        // Other overload of addNewRelations from the one in addNewPersonRoleRelations: here many
        // role ids share one person map, while that one has one role and a list of persons.
        PersonRoleRelServiceHelper.addNewRelations(roleIds, personMap, effectDate);
    }

    /*  删除工作角色和人关系
     * roleIds, //角色ID集合
     * personId　//人员ID
     * personModel,　//人员类型
     * endDate ,结束日期
     * */
    public void deletePersonRolesRelations(List<Long> roleIds, Long personId, String personModel, Date endDate) {
        PersonRoleRelServiceHelper.deleteRelations(roleIds, personId, personModel, endDate);
    }

    /* 		根据personId查询历史角色
     *  personId,员工Id
     * 	返回参数：历史角色
     * */
    @Override
    public DynamicObjectCollection getRolesHisByPersonId(Long personId) {
        return WorkRolesServiceHelper.getRolesHisByPersonId(personId);
    }

    /* 查询直接上级  ( 行政汇报 )
    * personId:员工Id  roleId:　角色Id  empposorgrelId:　岗位关系Id
    * */
    @Override
    public Map<Long, List<Long>> getSuperiorByAdministrativeReport(Long personId, Long roleId, Long empposorgrelId) {
        // All three ids go through as given; the returned map keys Long ids to lists of Long ids
        // built entirely by the helper.
        return WorkRolesServiceHelper.getSuperiorByAdministrativeReport(personId, roleId, empposorgrelId);
    }


    /* 根据用户Id查询可关联所有业务团队  返回参数:业务团队Id集合
     * key-userId：用户Id
     * */
    @Override
    public List<Long> getAllOrgListFromPermFiles(Long userId) {
        return PermFilesServiceHelper.getOrgListFromPermFiles(userId, false);
    }


    /* 根据人员id批量查询上级
     * @param personIds:员工Id集合
     *
     * Map<Long, Map<Long,List<Long>>> 中 key是员工Id
     * */
    @Override
    public Map<Long, Map<Long, List<Long>>> getSuperiors(List<Long> personIds) {
        // Capacity is set from personIds.size(), so personIds must be non-null; an empty list
        // gives an empty parameter list, which is still passed on.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(personIds.size());
        for (Long personId : personIds) {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            // Each map gets only the "id" key; for ids [7, 9] the list becomes [{id=7}, {id=9}].
            // Duplicate ids are not removed, so they yield duplicate maps.
            paramMap.put("id", personId);
            result.add(paramMap);
        }
        return getSuperiorsByParam(result);
    }


    /**
     * Takes the parameter maps directly, letting a caller skip getSuperiors and supply its own
     * maps; the nested result map is passed back unchanged.
     */
    public Map<Long, Map<Long, List<Long>>> getSuperiorsByParam(List<Map<String, Object>> params) {
        return WorkRolesServiceHelper.getSuperiors(params);
    }


    // 消息中心开放方法 保存业务动作类型
    public void saveActionType(DynamicObject dy) {
        // The message-center methods from here on forward the DynamicObject, map or key exactly as
        // received, with no validation in this class.
        MsgCenterServiceHelper.saveActionType(dy);
    }

    // 消息中心开放方法 保存业务动作
    public void saveAction(DynamicObject dy) {
        MsgCenterServiceHelper.saveAction(dy);
    }

    // 消息中心开放方法 保存消息模板
    public void saveMsgProbo(DynamicObject dy) {
        MsgCenterServiceHelper.saveMsgProbo(dy);
    }

    // 消息中心开放方法 根据业务数据模型发送消息到消息中心
    public long sendMsgToMsgCenter(DynamicObject dy) {
        // The long produced by the helper is returned as is; nothing here interprets it.
        return MsgCenterServiceHelper.sendMsgToMsgCenter(dy);
    }

    // 消息中心开放方法 根据动作编号msgPubNo获取简单的消息动作和推送信息
    public Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
        return MsgCenterServiceHelper.getSimplePubAndSubInfo(msgPubNo);
    }

    // 消息中心开放方法 根据业务数据模型接收消息到消息中心
    public void receiveMsgToMsgCenter(DynamicObject dy) {
        MsgCenterServiceHelper.receiveMsgToMsgCenter(dy);
    }

    // 根据管理人员策略获取人力业务单元信息
    public Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId, Long bussinessField, Long perGroupId) {
        return StrategyServiceHelper.getHrbuFromManageEmpStrategy(orgId, personId, bussinessField, perGroupId);
    }

    // 根据管理组织策略获取人力业务单元信息
    public Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessField) {
        return StrategyServiceHelper.getHRBUFromManageOrgStrategy(orgId, bussinessField);
    }

    // 新增业务团队时添加管理范围策略
    public void addStrategyByNewOrg(List<DynamicObject> orgDyList) {
        // Named for adding but calls the helper's enableOrgStrategyByOrg with the full list of
        // team objects in one call.
        StrategyServiceHelper.enableOrgStrategyByOrg(orgDyList);
    }

    /**
     * Unlike the DynamicObject-based message methods, this one takes a plain map and forwards it
     * untouched.
     */
    public void saveMsgToMsgCenter(Map<String, Object> bizMessage) {
        MsgCenterServiceHelper.saveMsgToMsgCenter(bizMessage);
    }

    //获取简单的消息动作信息
    public Map<String, Object> getSimpleActionInfo(String msgPubNo) {
        return MsgCenterServiceHelper.getSimpleActionInfo(msgPubNo);
    }

    // 根据动作Id获得该动作的发布描述 消息中心
    public String getXMLDescById(long id) {
        return MsgCenterServiceHelper.getXMLDescById(id);
    }

    // 根据消息动作订阅编码获取api信息
    public List<HashMap<String, String>> getAPIInfoByMsgSubNo(String msgSubNo) {
        return MsgCenterServiceHelper.getAPIInfoByMsgSubNo(msgSubNo);
    }

    //根据api函数编号和条件查询业务消息数据
    public Map<String, Object> getDataBySub(Long apiId, QFilter filter, String param) {
        // The QFilter and param string are passed through without being combined or changed here.
        return MsgCenterServiceHelper.getDataBySub(apiId, filter, param);
    }

    /**
     * 根据动作Id获取该动作的发布信息
     */
    public List<HashMap<String, String>> getPubByActionId(Long actionId) {
        return MsgCenterServiceHelper.getPubByActionId(actionId);
    }

    /**
     * 处理下级管理范围策略
     * 当子操作团队移动至新的父操作团队下时,处理子操作团队相关的管理范围策略
     */
    @Override
    public void handleAdminOrgStrategyEntry(Long childOrgId, Long parentOrgId) {
        // Argument order is kept: child org id first, parent org id second, matching the helper's
        // parameter order.
        StrategyServiceHelper.handleJuniorAdminOrgStragyByParentOrgId(childOrgId, parentOrgId);
    }

    // 消费消息
    public void consumeMsgToMsgCenter(Long msgId) {
        MsgCenterServiceHelper.consumeMsgToMsgCenter(msgId);
    }

    /**
     * Batch counterpart of the person-role add methods: the whole PersonRelaitionModel list goes
     * to the helper in one call.
     */
    public void batchAddNewPersonRolesRelations(List<PersonRelaitionModel> relations) {
        PersonRoleRelServiceHelper.batchAddNewRelations(relations);
    }

    /**
     * This lookup and the two after it are keyed only by app number; each forwards that string and
     * returns the helper's result.
     */
    @Override
    public Map<String, Object> getHrBuCaDyByAppNumber(String appNumber) {
        return HRBUCAServiceHelper.getHrBuCaDyByAppNumber(appNumber);
    }

    @Override
    public DynamicObject[] getEnableBosOrgStructureByAppNumber(String appNumber) {
        return HRBUCAServiceHelper.getEnableBosOrgStructureByAppNumber(appNumber);
    }

    @Override
    public List<Long> getEmpgroupByAppNumber(String appNumber) {
        return EmpGroupServiceHelper.getEmpgroupByAppNumber(appNumber);
    }

}
