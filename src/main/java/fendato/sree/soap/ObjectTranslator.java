/*
 * Converts between the server's domain objects (archive rules, schedule tasks with their actions
 * and conditions, permissions, replet requests, repository entries, user variables, tables,
 * XML-serializable objects, variable maps and replet parameters) and the flat struct objects
 * carried by the SOAP layer. Every method is static and keeps no state, so translations can be
 * called in any order. Composite objects are built by calling the translators of their parts: a
 * schedule task struct is assembled from action and condition structs, and a replet action from
 * request, permission and archive-rule structs. Many translators turn null into null, but the
 * repository, user-variable, meta-data and parameter translators use their argument directly.
 */
package fendato.sree.soap;

import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.ArchiveEntry;
import fendato.sree.CompositeArchiveEntry;
import fendato.sree.DefaultFolderEntry;
import fendato.sree.RepletEntry;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.sree.dataserv.AssetMetaData;
import fendato.sree.schedule.ArchiveAction;
import fendato.sree.schedule.CompletionCondition;
import fendato.sree.schedule.RepletAction;
import fendato.sree.schedule.ScheduleAction;
import fendato.sree.schedule.ScheduleCondition;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.security.Permission;
import fendato.sree.soap.schedule.ArchiveActionStruct;
import fendato.sree.soap.schedule.CompletionConditionStruct;
import fendato.sree.soap.schedule.RepletActionStruct;
import fendato.sree.soap.schedule.ScheduleTaskStruct;
import fendato.sree.soap.schedule.TimeConditionStruct;
import fendato.sree.soap.security.PermissionStruct;
import fendato.sree.soap.store.ArchiveRuleStruct;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.VersionArchiveRule;
import fendato.uql.VariableTable;
import fendato.uql.XTable;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * This class contains static methods for object translation.
 */
public class ObjectTranslator
{
	// archive rule
	public static ArchiveRule toArchiveRule(ArchiveRuleStruct struct)
	{
		if(struct == null) {
			return null;
		}

		// Stays null when the type string matches none of the three rule names, so an unknown type
		// yields a null rule rather than an error.
		ArchiveRule rule = null;

		// The type string must exactly equal one of the names written by toArchiveRuleStruct. The
		// three checks are separate ifs, but the strings differ, so at most one can match.
		if(struct.getType().equals("AgeArchiveRule")) {
			rule = new AgeArchiveRule(struct.getYear()
				, struct.getMonth()
				, struct.getDay());
		}

		if(struct.getType().equals("DateArchiveRule")) {
			rule = new DateArchiveRule(struct.getDate());
		}

		if(struct.getType().equals("VersionArchiveRule")) {
			rule = new VersionArchiveRule(struct.getVersion());
		}

		return rule;
	}

	public static ArchiveRuleStruct toArchiveRuleStruct(ArchiveRule rule)
	{
		if(rule == null) {
			return null;
		}

		// A rule of any other class gets a struct whose type and values are left unset.
		ArchiveRuleStruct struct = new ArchiveRuleStruct();

		if(rule instanceof AgeArchiveRule) {
			struct.setType("AgeArchiveRule");
			AgeArchiveRule ageRule = (AgeArchiveRule) rule;
			// The domain getters are plural (getYears) and the struct setters singular; both carry
			// the same age components.
			struct.setYear(ageRule.getYears());
			struct.setMonth(ageRule.getMonths());
			struct.setDay(ageRule.getDays());
		}
		else if(rule instanceof DateArchiveRule) {
			struct.setType("DateArchiveRule");
			struct.setDate(((DateArchiveRule) rule).getDate());
		}
		else if(rule instanceof VersionArchiveRule) {
			struct.setType("VersionArchiveRule");
			struct.setVersion(((VersionArchiveRule) rule).getVersions());
		}

		return struct;
	}

	// schedule task
	public static ScheduleTask toScheduleTask(ScheduleTaskStruct struct)
	{
		if(struct == null) {
			return null;
		}

		// Name, owner and enabled flag are copied first; actions and conditions are then added
		// through the task's own add methods.
		ScheduleTask task = new ScheduleTask(struct.getName());
		task.setOwner(struct.getOwner());
		task.setEnabled(struct.isEnabled());

		// set actions
		ArchiveActionStruct[] aas = struct.getArchiveActions();
		// Archive actions are added before replet actions, and time conditions before completion
		// conditions. A task whose actions of different kinds were interleaved therefore comes
		// back grouped by kind. A null array means no actions of that kind.
		if(aas != null) {
			for(int i = 0; i < aas.length; i++) {
				task.addAction(toArchiveAction(aas[i]));
			}
		}

		RepletActionStruct[] ras = struct.getRepletActions();
		if(ras != null) {
			for(int i = 0; i < ras.length; i++) {
				task.addAction(toRepletAction(ras[i]));
			}
		}

		// set conditions
		TimeConditionStruct[] tcs = struct.getTimeConditions();
		if(tcs != null) {
			for(int i = 0; i < tcs.length; i++) {
				task.addCondition(toTimeCondition(tcs[i]));
			}
		}

		CompletionConditionStruct[] ccs = struct.getCompletionConditions();
		if(ccs != null) {
			for(int i = 0; i < ccs.length; i++) {
				task.addCondition(toCompletionCondition(ccs[i]));
			}
		}

		return task;
	}

	public static ScheduleTaskStruct toScheduleTaskStruct(ScheduleTask task)
	{
		if(task == null) {
			return null;
		}

		ScheduleTaskStruct struct = new ScheduleTaskStruct();
		struct.setName(task.getName());
		struct.setOwner(task.getOwner());
		struct.setEnabled(task.isEnabled());

		// set actions
		Vector archiveActionList = new Vector();
		Vector repletActionList = new Vector();

		// Each action is sorted into a list by its runtime class. An action that is neither an
		// ArchiveAction nor a RepletAction has no struct field and is left out.
		for(int i = 0; i < task.getActionCount(); i++) {
			ScheduleAction action = task.getAction(i);
			if(action instanceof ArchiveAction) {
				archiveActionList.add(toArchiveActionStruct((ArchiveAction) action));
			}
			else if(action instanceof RepletAction) {
				repletActionList.add(toRepletActionStruct((RepletAction) action));
			}
		}

		// The arrays are sized from the lists. A task with no actions of a kind therefore sets an
		// empty array rather than null, and toScheduleTask accepts that as zero iterations.
		ArchiveActionStruct[] aas = new ArchiveActionStruct[archiveActionList.size()];
		for(int i = 0; i < archiveActionList.size(); i++) {
			aas[i] = (ArchiveActionStruct) archiveActionList.get(i);
		}
		struct.setArchiveActions(aas);

		RepletActionStruct[] ras = new RepletActionStruct[repletActionList.size()];
		for(int i = 0; i < repletActionList.size(); i++) {
			ras[i] = (RepletActionStruct) repletActionList.get(i);
		}
		struct.setRepletActions(ras);

		// set conditions
		Vector timeConditionList = new Vector();
		Vector completionConditionList = new Vector();

		// Conditions are split the same way. Any condition class other than the two handled here
		// is dropped from the struct.
		for(int i = 0; i < task.getConditionCount(); i++) {
			ScheduleCondition condition = task.getCondition(i);
			if(condition instanceof TimeCondition) {
				timeConditionList.add(toTimeConditionStruct((TimeCondition) condition));
			}
			else if(condition instanceof CompletionCondition) {
				completionConditionList.add(toCompletionConditionStruct((CompletionCondition) condition));
			}
		}

		TimeConditionStruct[] tcs = new TimeConditionStruct[timeConditionList.size()];
		for(int i = 0; i < timeConditionList.size(); i++) {
			tcs[i] = (TimeConditionStruct) timeConditionList.get(i);
		}
		struct.setTimeConditions(tcs);

		CompletionConditionStruct[] ccs = new CompletionConditionStruct[completionConditionList.size()];
		for(int i = 0; i < completionConditionList.size(); i++) {
			ccs[i] = (CompletionConditionStruct) completionConditionList.get(i);
		}
		struct.setCompletionConditions(ccs);

		return struct;
	}

	// archive action
	public static ArchiveAction toArchiveAction(ArchiveActionStruct struct)
	{
		if(struct == null) {
			return null;
		}

		// ArchiveAction carries no struct fields, so any non-null struct yields a freshly
		// constructed default action; toArchiveActionStruct mirrors this.
		return new ArchiveAction();
	}

	public static ArchiveActionStruct toArchiveActionStruct(ArchiveAction action)
	{
		if(action == null) {
			return null;
		}

		return new ArchiveActionStruct();
	}

	// replet action
	public static RepletAction toRepletAction(RepletActionStruct struct)
	{
		if(struct == null) {
			return null;
		}

		// The replet name and request are copied only when present, so absent values leave
		// RepletAction's defaults untouched.
		RepletAction action = new RepletAction();
		if(struct.getRepletName() != null) {
			action.setRepletName(struct.getRepletName());
		}
		if(struct.getRepletRequestStruct() != null) {
			action.setRepletRequest(toRepletRequest(struct.getRepletRequestStruct()));
		}

		// save in archive
		String apath = struct.getArchivePath();
		int aformat = struct.getArchiveFormat();

		// Permission and rule stay null when their structs are absent, and they are passed as null
		// to saveInArchive.
		Permission apermission = null;
		if(struct.getArchivePermissionStruct() != null) {
			apermission = toPermission(struct.getArchivePermissionStruct());
		}

		ArchiveRule arule = null;
		if(struct.getArchiveRuleStruct() != null) {
			arule = toArchiveRule(struct.getArchiveRuleStruct());
		}

		String acomment = struct.getArchiveComment();

		// saveInArchive is called unconditionally with whatever the struct holds, including a null
		// path.
		action.saveInArchive(apath, aformat, apermission, arule, acomment);

		// mail to
		String emails = struct.getEmails();
		String from = struct.getFrom();

		String format = struct.getFormat();
		String msg = struct.getMessage();
		// mailTo is also called unconditionally. The printer, CSV, PDF, notification and locale
		// settings that follow are copied straight across without null checks.
		action.mailTo(emails, from, format, msg);

		// print to
		action.setPrinters(struct.getPrinters());

		// save as CSV
		action.saveCSV(struct.getCSV());

		// save as PDF
		action.savePDF(struct.getPDF());

		// notification
		action.notify(struct.getNotifies());

		// locale
		action.setLocale(struct.getLocale());

		return action;
	}

	public static RepletActionStruct toRepletActionStruct(RepletAction action)
	{
		if(action == null) {
			return null;
		}

		RepletActionStruct struct = new RepletActionStruct();

		struct.setRepletName(action.getRepletName());
		// toRepletRequestStruct passes null through, so an action without a request gives a struct
		// with a null request.
		struct.setRepletRequestStruct(toRepletRequestStruct(action.getRepletRequest()));

		// fetch archive-related data from RepletAction
		struct.setArchivePath(action.getArchivePath());
		struct.setArchiveFormat(action.getArchiveFormat());
		// Permission and rule structs are set only when present; otherwise those struct fields
		// keep their defaults.
		if(action.getArchivePermission() != null) {
			struct.setArchivePermissionStruct(toPermissionStruct(action.getArchivePermission()));
		}
		if(action.getArchiveRule() != null) {
			struct.setArchiveRuleStruct(toArchiveRuleStruct(action.getArchiveRule()));
		}
		struct.setArchiveComment(action.getArchiveComment());

		// mail to
		struct.setEmails(action.getEmails());
		struct.setFrom(action.getFrom());
		// The action's file format travels in the struct's format field, which toRepletAction
		// hands back to mailTo as its third argument.
		struct.setFormat(action.getFileFormat());
		struct.setMessage(action.getMessage());

		// print to
		struct.setPrinters(action.getPrinters());

		// save as CSV
		struct.setCSV(action.getCSV());

		// save as PDF
		struct.setPDF(action.getPDF());

		// notification
		struct.setNotifies(action.getNotifications());

		// locale
		struct.setLocale(action.getLocale());

		return struct;
	}

	// time condition
	public static TimeCondition toTimeCondition(TimeConditionStruct struct)
	{
		if(struct == null) {
			return null;
		}

		TimeCondition condition = null;

		// EnumTranslator turns the struct's enum into an integer code, and codes 0 to 5 pick the
		// TimeCondition factory and the struct fields it reads. For example, code 3 uses day of
		// week plus hour, minute and second, and ignores the other fields. Any other code leaves
		// the condition null.
		int timeConditionType = EnumTranslator.fromTimeConditionEnum(struct.getType());
		if(timeConditionType == 0) {
			condition = TimeCondition.at(struct.getDate());
		}
		else if(timeConditionType == 1) {
			condition = TimeCondition.at(struct.getHour(),
				struct.getMinute(), struct.getSecond());
		}
		else if(timeConditionType == 2) {
			condition = TimeCondition.atDayOfMonth(struct.getDayOfMonth(),
				struct.getHour(), struct.getMinute(),struct.getSecond());
		}
		else if(timeConditionType == 3) {
			condition = TimeCondition.atDayOfWeek(struct.getDayOfWeek(),
				struct.getHour(), struct.getMinute(),struct.getSecond());
		}
		else if(timeConditionType == 4) {
			condition = TimeCondition.atWeekOfMonth(struct.getWeekOfMonth(),
				struct.getDayOfWeek(),
				struct.getHour(), struct.getMinute(),struct.getSecond());
		}
		else if(timeConditionType == 5) {
			condition = TimeCondition.atWeekOfYear(struct.getWeekOfYear(),
				struct.getDayOfWeek(),
				struct.getHour(), struct.getMinute(),struct.getSecond());
		}

		return condition;
	}

	public static TimeConditionStruct toTimeConditionStruct(TimeCondition condition)
	{
		if(condition == null) {
			return null;
		}

		TimeConditionStruct struct = new TimeConditionStruct();

		// The type goes through EnumTranslator in the other direction, so the integer code
		// produced here must match what toTimeCondition expects.
		struct.setType(EnumTranslator.toTimeConditionEnum(condition.getType()));

		struct.setType(EnumTranslator.toTimeConditionEnum(condition.getType()));

		// Each branch copies exactly the fields that the matching factory in toTimeCondition
		// reads. Type 4, for instance, copies week of month, day of week and time of day, and
		// leaves the remaining fields at their defaults.
		if(condition.getType() == 0) {
			struct.setDate(condition.getDate());
		}
		else if(condition.getType() == 1) {
			struct.setHour(condition.getHour());
			struct.setMinute(condition.getMinute());
			struct.setSecond(condition.getSecond());
		}
		else if(condition.getType() == 2) {
			struct.setDayOfMonth(condition.getDayOfMonth());
			struct.setHour(condition.getHour());
			struct.setMinute(condition.getMinute());
			struct.setSecond(condition.getSecond());
		}
		else if(condition.getType() == 3) {
			struct.setDayOfWeek(condition.getDayOfWeek());
			struct.setHour(condition.getHour());
			struct.setMinute(condition.getMinute());
			struct.setSecond(condition.getSecond());
		}
		else if(condition.getType() == 4) {
			struct.setWeekOfMonth(condition.getWeekOfMonth());
			struct.setDayOfWeek(condition.getDayOfWeek());
			struct.setHour(condition.getHour());
			struct.setMinute(condition.getMinute());
			struct.setSecond(condition.getSecond());
		}
		else if(condition.getType() == 5) {
			struct.setWeekOfYear(condition.getWeekOfYear());
			struct.setDayOfWeek(condition.getDayOfWeek());
			struct.setHour(condition.getHour());
			struct.setMinute(condition.getMinute());
			struct.setSecond(condition.getSecond());
		}

		return struct;
	}

	// completion condition
	public static CompletionCondition toCompletionCondition(CompletionConditionStruct struct)
	{
		if(struct == null) {
			return null;
		}

		// A completion condition carries only the name of the task whose completion it waits on.
		return new CompletionCondition(struct.getTaskName());
	}

	public static CompletionConditionStruct toCompletionConditionStruct(CompletionCondition condition)
	{
		if(condition == null) {
			return null;
		}

		CompletionConditionStruct struct = new CompletionConditionStruct();
		struct.setTaskName(condition.getTaskName());

		return struct;
	}

	// permission
	public static Permission toPermission(PermissionStruct struct)
	{
		if(struct == null) {
			return null;
		}

		Permission permission = new Permission();

		// Each user or role list is set only when non-null, so missing lists keep Permission's
		// defaults.
		if(struct.getReadUsers() != null) {
			permission.setReadUsers(struct.getReadUsers());
		}
		if(struct.getReadRoles() != null) {
			permission.setReadRoles(struct.getReadRoles());
		}
		if(struct.getWriteUsers() != null) {
			permission.setWriteUsers(struct.getWriteUsers());
		}
		if(struct.getWriteRoles() != null) {
			permission.setWriteRoles(struct.getWriteRoles());
		}
		if(struct.getDeleteUsers() != null) {
			permission.setDeleteUsers(struct.getDeleteUsers());
		}
		if(struct.getDeleteRoles() != null) {
			permission.setDeleteRoles(struct.getDeleteRoles());
		}

		return permission;
	}

	public static PermissionStruct toPermissionStruct(Permission permission)
	{
		if(permission == null) {
			return null;
		}

		PermissionStruct struct = new PermissionStruct();

		// In this direction all six lists are copied unconditionally, so null lists pass straight
		// into the struct.
		struct.setReadUsers(permission.getReadUsers());
		struct.setReadRoles(permission.getReadRoles());

		struct.setWriteUsers(permission.getWriteUsers());
		struct.setWriteRoles(permission.getWriteRoles());

		struct.setDeleteUsers(permission.getDeleteUsers());
		struct.setDeleteRoles(permission.getDeleteRoles());

		return struct;
	}

	// repletRequest
	public static RepletRequest toRepletRequest(RepletRequestStruct struct)
	{
		if(struct == null) {
			return null;
		}

		RepletRequest request = new RepletRequest(struct.getName());

		String[] paramNames = struct.getParamNames();
		String[] paramValues = struct.getParamValues();

		// Parameters are paired by index, and the loop runs over the names' length, so the values
		// array must be at least that long. When either array is null, no parameters are set.
		if(paramNames != null && paramValues != null) {
			for(int i = 0; i < paramNames.length; i++) {
				request.setParameter(paramNames[i], paramValues[i]);
			}
		}

		return request;
	}

	public static RepletRequestStruct toRepletRequestStruct(RepletRequest request)
	{
		if(request == null) {
			return null;
		}

		RepletRequestStruct struct = new RepletRequestStruct();
		struct.setName(request.getRequestName());

		Enumeration paramNames = request.getParameterNames();
		Object paramName = null;
		Object paramValue = null;
		// Both arrays are sized from getParameterCount, so the enumeration must yield exactly that
		// many names for every slot to be filled.
		int count = request.getParameterCount();

		String[] names = new String[count];
		String[] values = new String[count];

		int i = 0;
		while(paramNames.hasMoreElements()) {
			paramName = paramNames.nextElement();
			paramValue = request.getParameter(paramName.toString());

			String n = paramName.toString();
			// Every value is flattened with toString, so toRepletRequest receives strings back;
			// for example, an Integer 5 returns as the String "5".
			String v = paramValue.toString();

			names[i] = n;
			values[i++] = v;
		}
		struct.setParamNames(names);
		struct.setParamValues(values);

		return struct;
	}

	// repository entry
	public static RepositoryEntryStruct toRepositoryEntryStruct(RepositoryEntry entry)
	{
		// Path and type are copied for every entry; the kind-specific fields follow.
		RepositoryEntryStruct struct = new RepositoryEntryStruct();
		struct.setPath(entry.getPath());
		struct.setType(entry.getType());

		// The isReplet, isArchive and isFolder flags decide the cast, so the entry must really be
		// of the matching class.
		if(entry.isReplet()) {
			RepletEntry repletEntry = (RepletEntry) entry;
			struct.setVisible(repletEntry.isVisible());
			struct.setPregenerated(repletEntry.isPregenerated());
			struct.setPortlet(repletEntry.isPortlet());
			struct.setDescription(repletEntry.getDescription());
			struct.setAlias(repletEntry.getAlias());
			struct.setParamOnly(repletEntry.isParamOnly());
		}
		else if(entry.isArchive()) {
			ArchiveEntry archiveEntry = (ArchiveEntry) entry;
			struct.setVersion(archiveEntry.getVersion());
			struct.setVersionedArchive(archiveEntry.isVersionedArchive());
			struct.setDate(archiveEntry.getDate());
			struct.setComment(archiveEntry.getComment());
			struct.setFileType(archiveEntry.getFileType());

			// A composite archive is also an archive, so its own archive fields are copied before
			// its children are translated recursively into nested structs.
			if(archiveEntry.isCompositeArchive()) {
				ArchiveEntry[] children = ((CompositeArchiveEntry) archiveEntry).getArchiveEntries();
				RepositoryEntryStruct[] structs = new RepositoryEntryStruct[children.length];

				for(int i = 0; i < children.length; i++) {
					structs[i] = toRepositoryEntryStruct(children[i]);
				}

				struct.setArchiveEntries(structs);
			}
		}
		else if(entry.isFolder()) {
			// Folder entries are cast to DefaultFolderEntry to read the description.
			struct.setDescription(((DefaultFolderEntry) entry).getDescription());
		}

		return struct;
	}

	public static RepositoryEntry toRepositoryEntry(RepositoryEntryStruct struct)
	{
		// Any type code not listed below leaves the entry null.
		RepositoryEntry entry = null;
		String path = struct.getPath();

		// 1: folder, 2: replet, 4: archive, 12: composite archive
		if(struct.getType() == 1) {
			// Code 1 rebuilds the folder as a RepletFolderEntry, using the path alone.
			entry = new RepletFolderEntry(path);
		}
		else if(struct.getType() == 2) {
			RepletEntry repletEntry = new RepletEntry(path);
			repletEntry.setVisible(struct.isVisible());
			repletEntry.setPregenerated(struct.isPregenerated());
			repletEntry.setPortlet(struct.isPortlet());
			repletEntry.setDescription(struct.getDescription());
			repletEntry.setAlias(struct.getAlias());
			repletEntry.setParamOnly(struct.isParamOnly());

			entry = repletEntry;
		}
		else if(struct.getType() == 4) {
			ArchiveEntry archiveEntry = new ArchiveEntry(path);
			archiveEntry.setVersion(struct.getVersion());
			archiveEntry.setVersionedArchive(struct.isVersionedArchive());
			archiveEntry.setDate(struct.getDate());
			archiveEntry.setComment(struct.getComment());
			archiveEntry.setFileType(struct.getFileType());

			entry = archiveEntry;
		}
		else if(struct.getType() == 12) {
			CompositeArchiveEntry compositeArchiveEntry = new CompositeArchiveEntry(path);
			RepositoryEntryStruct[] structs = struct.getArchiveEntries();

			// Each child struct is translated recursively and cast to ArchiveEntry. A child with
			// code 4 or 12 casts cleanly, code 1 or 2 throws ClassCastException, and an unknown
			// code becomes a null child.
			ArchiveEntry[] children = new ArchiveEntry[structs.length];
			for(int i = 0; i < structs.length; i++) {
				children[i] = (ArchiveEntry) toRepositoryEntry(structs[i]);
			}
			compositeArchiveEntry.setArchiveEntries(children);

			entry = compositeArchiveEntry;
		}

		return entry;
	}

	// user variable
	public static UserVariable toUserVariable(UserVariableStruct struct)
	{
		UserVariable uv = new UserVariable(struct.getLabel());
		uv.setHidden(struct.getHidden());
		uv.setCustomization(struct.getCustomize());
		uv.setPrompt(struct.getPrompt());
		uv.setMultipleSelection(struct.getMulti());
		uv.setChoiceQuery(struct.getChoiceQuery());

		// The type node is rebuilt from the primitive type name held in the struct;
		// toUserVariableStruct maps names outside its list to "string".
		uv.setTypeNode(XSchema.createPrimitiveType(struct.getXType()));
		return uv;
	}
	public static UserVariableStruct toUserVariableStruct(UserVariable uv)
	{
		UserVariableStruct struct = new UserVariableStruct();
		struct.setLabel(uv.getName());
		struct.setHidden(uv.isHidden());
		struct.setCustomize(uv.isCustomization());
		struct.setPrompt(uv.isPrompt());
		struct.setMulti(uv.isMultipleSelection());
		struct.setChoiceQuery(uv.getChoiceQuery());
		// containType records whether the variable's type name is one of the listed primitive
		// names; that name is stored as-is.
		boolean containType = false;
		String type = uv.getTypeNode().getType();
		// unknown types fall back to string
		if((type=="boolean")
				|| (type=="double")
				|| (type=="float")
				|| (type=="char")
				|| (type=="character")
				|| (type=="byte")
				|| (type=="short")
				|| (type=="integer")
				|| (type=="long")
										|| (type=="timeInstant"
														|| type=="time"
														|| type=="date"))
		{
			containType = true;
			struct.setXType(type);
		}
		if(!containType)
		{
			struct.setXType("string");
		}
		return struct;
	}

	// asset meta data
	public static AssetMetaData toAssetMetaData(XTableStruct struct)
	{
		// toXTable returns null for a null struct, and that null reaches the AssetMetaData
		// constructor after the cast.
		return new AssetMetaData((TableLens) toXTable(struct));
	}

	public static XTableStruct toXTableStruct(AssetMetaData data)
	{
		// Delegates to the XTable overload, which asks the table for all rows before reading its
		// counts.
		return toXTableStruct(data.getTable());
	}

	// xml serializable
	public static XMLSerializable toXMLSerializable(XMLSerializableStruct struct)
	{
		try {
			// The class is loaded through this class's loader without running its static
			// initializer. It is checked against XMLSerializable before any instance is created.
			Class cls = Class.forName(struct.getCls(), false,
				ObjectTranslator.class.getClassLoader());

			if(!XMLSerializable.class.isAssignableFrom(cls)) {
				throw new ClassCastException(cls.getName() + " is not XMLSerializable");
			}

			// newInstance needs an accessible no-argument constructor. The XML is encoded with the
			// platform default charset before parsing, and the root element is handed to parseXML.
			XMLSerializable serializable = (XMLSerializable) cls.newInstance();
			String xml = struct.getXML();
			Document doc = Tool.parseXML(new ByteArrayInputStream(xml.getBytes()));

			serializable.parseXML(doc.getDocumentElement());

			return serializable;
		}
		catch(Exception ex) {
			// log and swallow the exception here
			SreeLog.print(ex, SreeLog.ERROR);
		}

		// Reached only after an exception, including a null struct or XML, so callers must expect
		// null.
		return null;
	}

	public static XMLSerializableStruct toXMLSerializableStruct(XMLSerializable serializable)
	{
		try {
			XMLSerializableStruct struct = new XMLSerializableStruct();

			StringWriter sw = new StringWriter();
			// The object writes itself into the StringWriter, and its class name is stored next to
			// the XML so toXMLSerializable can instantiate it again.
			serializable.writeXML(new PrintWriter(sw));
			sw.flush();
			sw.close();

			struct.setXML(sw.toString());
			struct.setCls(serializable.getClass().getName());

			return struct;
		}
		catch(Exception ex) {
			// log and swallow the exception here
			SreeLog.print(ex, SreeLog.ERROR);
		}

		return null;
	}

	// xtable
	public static XTable toXTable(XTableStruct struct)
	{
		if(struct == null) {
			return null;
		}

		XTableRowStruct[] rows = struct.getObjectRows();
		// The struct's rows array must hold at least getRowCount entries. Each row slot is then
		// replaced by that row struct's own array.
		Object[][] data = new Object[struct.getRowCount()][struct.getColCount()];

		for (int i = 0; i < data.length; i++) {
			data[i] = rows[i].getRow();

			if (data[i] == null) {
				// A null row is replaced by an all-null row as wide as row 0.
				data[i] = new Object[data[0].length];
			}
		}

		DefaultTableLens table = new DefaultTableLens();
		table.setData(data);
		table.setRowCount(struct.getRowCount());
		table.setColCount(struct.getColCount());
		table.setHeaderRowCount(struct.getHeaderRowCount());
		table.setHeaderColCount(struct.getHeaderColCount());
		table.setTrailerRowCount(struct.getTrailerRowCount());
		table.setTrailerColCount(struct.getTrailerColCount());

		// Column identifiers are applied by index, so the array must be non-null.
		String[] ids = struct.getColIdentifiers();

		for(int i = 0; i < ids.length; i++) {
			table.setColumnIdentifier(i, ids[i]);
		}

		return table;
	}

	public static XTableStruct toXTableStruct(XTable table)
	{
		if(table == null) {
			return null;
		}

		// Called before any count is read, so the counts and the row loop below are taken after
		// the table has been asked for every row.
		table.moreRows(Integer.MAX_VALUE);

		XTableStruct struct = new XTableStruct();

		struct.setRowCount(table.getRowCount());
		struct.setColCount(table.getColCount());
		struct.setHeaderRowCount(table.getHeaderRowCount());
		struct.setHeaderColCount(table.getHeaderColCount());
		struct.setTrailerRowCount(table.getTrailerRowCount());
		struct.setTrailerColCount(table.getTrailerColCount());

		int colCount = table.getColCount();
		String[] ids = new String[colCount];

		// Axis2 writes no null: a null identifier or value goes as an empty
		// one, which the client reads as null
		for(int i = 0; i < colCount; i++) {
			ids[i] = table.getColumnIdentifier(i) == null ? "" : table.getColumnIdentifier(i);
		}

		struct.setColIdentifiers(ids);

		XTableRowStruct[] rows =
			new XTableRowStruct[table.getRowCount()];

		for(int i = 0; i < rows.length; i++) {
			Object[] orows = new Object[colCount];

			for(int j = 0; j < orows.length; j++) {
				// Null cells become empty strings, just as null identifiers do above. For example,
				// a 2x3 table with one null cell yields two rows of three objects, with "" in that
				// cell.
				orows[j] = table.getObject(i, j) == null ? "" : table.getObject(i, j);
			}

			rows[i] = new XTableRowStruct(orows);
		}

		struct.setObjectRows(rows);

		return struct;
	}

	// variable table
	public static VariableTable toVariableTable(Map map)
	{
		if(map == null) {
			return null;
		}

		VariableTable variables = new VariableTable();

		Set keys = map.keySet();
		for(Iterator it = keys.iterator(); it.hasNext();) {
			// Keys are cast to String, so the map must contain only String keys.
			String key = (String) it.next();
			variables.put(key, map.get(key));
		}

		return variables;
	}

	public static Map toMap(VariableTable variables)
	{
		if(variables == null) {
			return null;
		}

		Map map = new HashMap();

		// Keys are cast to String. A value whose lookup throws is logged and its key skipped, so
		// the map can hold fewer entries than the table.
		Enumeration keys = variables.keys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			try {
				map.put(key, variables.get(key));
			}
			catch(Exception ex) {
				// log and swallow the exception
				SreeLog.print(ex, SreeLog.ERROR);
			}
		}

		return map;
	}

	//replet parameters
	public static RepletParametersStruct toRepletParametersStruct(RepletParameters parameters)
	{
		RepletParametersStruct struct = new RepletParametersStruct();

		struct.setName(parameters.getRequestName());
		List param = new ArrayList();
		List alias = new ArrayList();
		List type = new ArrayList();
		// Names, aliases and type names are gathered into three parallel lists indexed by
		// parameter position.
		for(int i = 0; i < parameters.getParameterCount(); i++)
		{
			param.add(parameters.getParameter(i).getName());
			alias.add(parameters.getParameter(i).getAlias());
			XTypeNode paramType = parameters.getParameter(i).getTypeNode();
			// A parameter without a type node is reported as "string".
			type.add((paramType == null)?"string":paramType.getType());
		}
		// With zero parameters the three arrays are never set, so the struct keeps its default
		// values for them.
		if(parameters.getParameterCount()>0)
		{
			String[] param_array = new String[parameters.getParameterCount()];
			param.toArray(param_array);
			struct.setParameterNames(param_array);

			String[] alias_array = new String[parameters.getParameterCount()];
			alias.toArray(alias_array);
			struct.setAliases(alias_array);

			String[] type_array = new String[parameters.getParameterCount()];
			type.toArray(type_array);
			struct.setTypes(type_array);
		}
		return struct;
	}
}
