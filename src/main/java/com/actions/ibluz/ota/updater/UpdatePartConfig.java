/*
 * Wraps a partition table, either parsed from XML by the Simple XML Persister or built from a list
 * of partition configs, and answers validation and lookup queries by partition ID. Every query
 * scans the config list in order, and findPartConfig is the shared lookup that returns the first
 * entry whose ID matches. IDs 1 through 15 are rejected by the ID and file-name checks, so
 * getValidPartIds and getAllValidFileTypes cover only the other IDs in the list. isValidFilePart
 * chains the ID, size and file-extension checks and stops at the first one that fails.
 */
package com.actions.ibluz.ota.updater;

import android.util.Log;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartSub;
import com.actions.ibluz.ota.data.xml.XmlRoot;

import util.FileNameUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class UpdatePartConfig {

	/**
	 * Single source of all partition data; every query walks its getXmlPartConfigs list.
	 */
	private XmlRoot xmlRoot;

	/**
	 * A parse error from the Persister propagates, so construction fails rather than leaving the
	 * root unset.
	 */
	public UpdatePartConfig(InputStream inputStream) throws Exception {
		Serializer s = new Persister();
		xmlRoot = s.read(XmlRoot.class, inputStream);
	}

	public UpdatePartConfig(File xmlFile) throws Exception {
		Serializer s = new Persister();
		xmlRoot = s.read(XmlRoot.class, xmlFile);
	}

	/**
	 * Wraps the given list directly, with no XML parsing.
	 */
	public UpdatePartConfig(List<XmlPartConfig> xmlPartConfigs) {
		xmlRoot = new XmlRoot(xmlPartConfigs);
	}


	/**
	 * 是否有效分区ID，分区别名ID为无效ID
	 * @param partId 分区ID
	 * @return true为配置文件中存在的普通分区ID，false为分区别名ID或找不到该分区
	 */
	public boolean isValidFilePartId(int partId) {
		//1-15ID为分区别名，自定义分区文件时为无效ID
		if(0 < partId && partId < 16) {
			return false;
		}

		//判断是否存在于分区文件
		for(XmlPartConfig cfg : xmlRoot.getXmlPartConfigs()) {
			// Any config with this ID makes it valid, so repeated IDs are accepted.
			if(cfg.getId() == partId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 是否有效文件名，文件后缀名存在于该分区配置的文件列表中则返回true
	 * @param partId 分区ID
	 * @param fileName 文件名称
	 * @return true为分区文件名有效，false为分区文件名无效
	 */
	public boolean isValidFilePartFileName(int partId, String fileName) {

		//1-15ID为分区别名，自定义分区文件时为无效ID
		if(0 < partId && partId < 16) {
			return false;
		}

		// Compares the file's extension, ignoring case, with the distinct extensions of this
		// partition's sub-files; an unknown partition yields an empty list, so the result is
		// false.
		for(String type: this.getPartValidFileTypes(partId)) {
			if(type.equalsIgnoreCase(FileNameUtil.getExtension(fileName))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 是否有效分区大小，如果分区文件中有配置该ID的分区，且该分区大小大于文件大小，则认为有效
	 * @param partId 分区ID
	 * @param size 分区文件大小
	 * @return true为分区大小有效，false为分区大小无效
	 */
	public boolean isValidFilePartSize(int partId, int size) {
		// The comparison is strict: a configured size of 4096 and a file of 4096 gives false. An
		// unknown partition also gives false.
		if(findPartConfig(partId)!=null)
			return findPartConfig(partId).getXmlPartParam().getSize()>size;
		return false;
	}

	public boolean isValidFilePart(int partId,int size,String fileName)
	{
		Log.d("UpdatePartConfig", "isValidFilePart() called with: partId = [" + partId + "], size = [" + size + "], fileName = [" + fileName + "]");
		// The ID check runs first, so alias IDs never reach the size or name checks.
		if(  isValidFilePartId(partId)&&
				isValidFilePartSize(partId,size)&&
				isValidFilePartFileName(partId,fileName))
		{
			return  true;
		}
		return false;
	}

	/**
	 * 从配置文件中读取最大分区大小
	 * @param partId 分区
	 * @return 分区大小，0 为找不到分区，无效分区
	 */
	public int getPartMaxSize(int partId) {
		// Returns 0 when no config has this ID; alias IDs that are present in the config still
		// return their size.
		if(findPartConfig(partId)!=null)
			return findPartConfig(partId).getXmlPartParam().getSize();
		return 0;
	}

    public boolean getPartNeedBackUp(int partId){
        // An unconfigured partition defaults to needing backup, whereas the size lookup defaults
        // to 0.
        if(findPartConfig(partId)!=null)
            return findPartConfig(partId).getXmlPartParam().needBackUp();
        return true;
    }
	/**
	 * 返回文件名称列表
	 * @return 文件名称列表
	 */
	public List<String> getPartFileNames(int partId) {
		List<String> list = new ArrayList<>();
		// Returns an empty list, not null, when the partition is unknown or has no sub-files.
		if(this.findPartConfig(partId)==null|| this.findPartConfig(partId).getXmlPartSubs()==null)
			return list;
		else
		{
			for(XmlPartSub sub: this.findPartConfig(partId).getXmlPartSubs())
			{
				list.add(sub.getName());
			}
		}
		return list;
	}

	/**
	 * 获得所有有效文件的后缀名
	 * @return 文件名后缀
	 */
	public List<String> getAllValidFileTypes() {
		// The set merges duplicate extensions across partitions, so the order of the returned list
		// follows HashSet iteration and is not fixed.
		Set<String> set = new HashSet<>();
		for(int id:this.getValidPartIds())
		{
			if(this.findPartConfig(id)!=null&&this.findPartConfig(id).getXmlPartSubs()!=null)
			{
				for(XmlPartSub sub: this.findPartConfig(id).getXmlPartSubs())
				{
					set.add(FileNameUtil.getExtension(sub.getName()));
				}
			}
		}

		return new ArrayList<>(set);
	}

	/**
	 * 获得分区下所有文件的后缀名
	 * @return 文件名后缀
	 */
	protected List<String> getPartValidFileTypes(int partId) {
		// Same de-duplication as the method above, but for one partition; isValidFilePartFileName
		// relies on it.
		Set<String> set = new HashSet<>();
		if(this.findPartConfig(partId)!=null&&this.findPartConfig(partId).getXmlPartSubs()!=null)
		{
			for(XmlPartSub sub: this.findPartConfig(partId).getXmlPartSubs())
			{
				set.add(FileNameUtil.getExtension(sub.getName()));
			}
		}
		return new ArrayList<>(set);
	}


	/**
	 * Returns the first match when IDs repeat, and null when none matches.
	 */
	private XmlPartConfig findPartConfig(int partId) {
		for (XmlPartConfig cfg: xmlRoot.getXmlPartConfigs()) {
			if(cfg.getId() == partId) {
				return cfg;
			}
		}
		return null;
	}


	/**
	 * 通过分区ID返回Description 作为分区名，供上层显示
	 * @param partId 分区头部ID
	 * @return part description 字符串，为null则表示找不到该分区
	 */
	public String getPartDescriptionById(int partId) {
		// Unlike getValidPartIds, applies no alias filter, so IDs 1 to 15 also get their
		// description.
		for (XmlPartConfig cfg: xmlRoot.getXmlPartConfigs()) {
			if(cfg.getId() == partId) {
				return cfg.getDescription();
			}
		}

		return null;
	}

	/**
	 * 返回可用的partID
	 * @return partID
	 */
	public List<Integer> getValidPartIds() {

		List<Integer> list = new ArrayList<>();

		// Keeps configuration order; a repeated valid ID is added once per occurrence.
		for (XmlPartConfig cfg: xmlRoot.getXmlPartConfigs()) {
			if(isValidFilePartId(cfg.getId()))
				list.add(cfg.getId());
		}
		return list;
	}




}
