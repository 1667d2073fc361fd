/*
 * List plugin for bill-image mapping records. After a list operation succeeds, it uses the
 * operation key to open an image viewer, test the connection to the image server, sync records to
 * another system, or delete images. Each row-based action reads the list's selected rows and turns
 * each primary key into a field map through buildMessageMap, which queries task_billimagemap.
 * Deletion takes two steps: deleteImage only asks for confirmation, and confirmCallBack does the
 * work when that dialog returns Yes. The connection test reads one enabled bas_imageconfig and
 * opens an SSL socket to its host and port.
 */
package kd.ssc.task.formplugin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @description 影像维护列表插件
 */
public class ImageMaintainListPlugin extends AbstractListPlugin {
	private static final Log log = LogFactory.getLog(ImageMaintainListPlugin.class);

	public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
		//前端平铺显示全部常用过滤条件，设置为false:平铺全部
		args.setNewFilter(false);
	}

	/**
	 * Runs only when the operation returned a result marked successful. A failed or missing result
	 * skips every action, and keys other than the four handled here are ignored.
	 */
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
        	if ("imagesync".equals(key)) {
        		syncImageToEAS();
        	} else if ("deleteimage".equals(key)) {
        		deleteImage();
        	} else if ("pingtest".equals(key)) {
        		pingtest();
        	} else if ("viewphoto".equals(key)) {
        		viewPhoto();
        	}
        }
    }
	
	/**
	 * Only the first selected row is viewed, even when several are selected. Its bill id and the
	 * current user go to the image service, which returns either a URL to open or a message to
	 * show.
	 */
	private void viewPhoto() {  
        IListView list = (IListView) this.getView();  
        ListSelectedRowCollection selectrows = list.getSelectedRows();
		if (selectrows.size() < 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "ImageMaintainListPlugin_0", "ssc-task-formplugin", new Object[] {}));
			return;
		}
		Map<String, Object> map = buildMessageMap(selectrows.get(0).getPrimaryKeyValue());
		// When no mapping record exists, buildMessageMap returns an empty map, so billId is null
		// here.
		String billId = (String) map.get("billid");
		
		ViewImageVo viewImageVo = new ViewImageVo();
		viewImageVo.setBillId(billId);
		viewImageVo.setUserId(RequestContext.get().getUserId());
		viewImageVo.setUserName(RequestContext.get().getUserName());
        
		viewImageVo = ImageServiceHelper.viewPhoto(viewImageVo);
		
		// A null or empty URL means the service gave no view, so its message is shown instead.
		if (StringUtils.isNotEmpty(viewImageVo.getUrl())) {
			this.getView().openUrl(viewImageVo.getUrl());
		} else {
			this.getView().showTipNotification(viewImageVo.getMessage());
		}
		return;
    }
	
	/**
	 * Checks only that a TLS connection to the configured host and port can be opened. No data is
	 * sent, and the finally block closes the socket whether or not connect succeeded.
	 */
	private void pingtest() {
		//查一条启用的配置即可
		QFilter[] tempFilter = new QFilter[]{new QFilter("enable", "=", "A")};
		DynamicObject imageconfig = QueryServiceHelper.queryOne("bas_imageconfig", 
						"number,imagesystermip,imageport", 
						tempFilter);
		
		if(imageconfig == null){
			this.getView().showTipNotification(ResManager.loadKDString("影像系统配置全部被禁用，请联系管理员启用相应的影像系统配置。", "ImageMaintainListPlugin_5", "ssc-task-formplugin", new Object[] {}));
			return ;
		}
		String number = imageconfig.getString("number");
		String imagesystermip = imageconfig.getString("imagesystermip");
		String imageport = imageconfig.getString("imageport");
		Socket socket = null;
		try {
			socket = SSLSocketFactory.getDefault().createSocket();
			socket.connect(new InetSocketAddress(imagesystermip,Integer.parseInt(imageport))); //如果域名无法访问，无法短时间超时，一直阻塞
		} catch (IOException e) {
			// The failure tip carries the config number, host, port and exception text and stays
			// for 5000 ms. Returning here skips the success tip, but finally still runs first.
			this.getView().showTipNotification(String.format(ResManager.loadKDString("连接影像服务器失败,影像系统：%1$s;影像系统ip：%2$s;影像系统端口：%3$s;异常原因：%4$s", "ImageMaintainListPlugin_6", "ssc-task-formplugin", new Object[] {}),
					number, 
					imagesystermip, 
					imageport,
					e.getMessage()),
					5000);
			return ;
		} finally {
			try {
			    if (socket !=null) {
			    	socket.close();
			    }
			} catch (IOException e) {
				// A close failure is only logged, so it never changes the result already shown.
				log.error("关闭socket出错：" + e.getMessage(), e);
			}
		}
		// Reached only when connect succeeded and the socket has been closed.
		this.getView().showSuccessNotification(String.format(ResManager.loadKDString("连接影像服务器成功,影像系统：%1$s;影像系统ip：%2$s;影像系统端口：%3$s", "ImageMaintainListPlugin_7", "ssc-task-formplugin", new Object[] {}),
						number, 
						imagesystermip, 
						imageport),
				5000);
		return ;
	}

	/**
	 * Sends each selected mapping record, serialised as JSON, to the image service's sync call,
	 * keyed by its image number. The success tip appears only when count reaches size, that is
	 * after the last row syncs. The first IOException shows an error for that row and throws
	 * KDBizException, so later rows are not sent while earlier rows stay synced.
	 */
	private void syncImageToEAS() {
		IListView list = (IListView) this.getView();  
        ListSelectedRowCollection selectrows = list.getSelectedRows();
        Object primarykey = null;
        Map<String, Object> map = null;
        String imagemessage = null;
        String imagenumber = null;
		if (selectrows.size() < 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "ImageMaintainListPlugin_0", "ssc-task-formplugin", new Object[] {}));
			return;
		} else {
			int size = selectrows.size();
			int count = 0;
			for (ListSelectedRow listSelectedRow : selectrows) {
				primarykey = listSelectedRow.getPrimaryKeyValue();
				map = buildMessageMap(primarykey);
				imagenumber = (String)map.get("imagenumber");
				log.info(imagenumber + ":开始同步EAS");
				try {
					// The JSON holds every field from buildMessageMap, including its fixed marker
					// entry.
					imagemessage = JSONUtils.toString(map);
					ImageServiceHelper.SynEasImageMap(imagemessage, imagenumber);
					log.info(imagenumber + ":已经同步EAS");
					++count;
					if (count == size) {
						this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "ImageMaintainListPlugin_1", "ssc-task-formplugin", new Object[] {}));
					}
				} catch (IOException e) {
					log.error(imagenumber + ":同步至EAS出错:" + e.getMessage());
					this.getView().showErrorNotification((String.format(ResManager.loadKDString("%s：同步失败,请重试", "ImageMaintainListPlugin_2", "ssc-task-formplugin", new Object[] {}), imagenumber)));
					throw new KDBizException(String.format(ResManager.loadKDString("%1$s：同步至EAS出错：%2$s", "ImageMaintainListPlugin_3", "ssc-task-formplugin", new Object[] {}), imagenumber, e.getMessage()));
				}
			}
		}
	}
	
	/**
	 * Deletes nothing itself. It opens an OK/Cancel confirm whose callback id delete_image is
	 * matched in confirmCallBack.
	 */
	private void deleteImage() {
		IListView list = (IListView) this.getView();    
        ListSelectedRowCollection selectrows = list.getSelectedRows();
		if (selectrows.size() < 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "ImageMaintainListPlugin_0", "ssc-task-formplugin", new Object[] {}));
			return;
		} else {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete_image", this);
			//是否确认删除
			this.getView().showConfirm(ResManager.loadKDString("请确认是否删除选中影像？", "ImageMaintainListPlugin_8", "ssc-task-formplugin", new Object[] {}), MessageBoxOptions.OKCancel, confirmCallBacks);
		}
	}
	
	@Override
	public  void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
        // Only the delete_image callback with a Yes result deletes. Any other callback gets the
        // base handling alone.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
                && "delete_image".equals(messageBoxClosedEvent.getCallBackId())) {
			IListView list = (IListView) this.getView();    
	        ListSelectedRowCollection selectrows = list.getSelectedRows();
	        String imagenumber = null;
	        Map<String, Object> map = null;
			// The selection is read again at callback time instead of being carried over from
			// deleteImage. Each row's image number is deleted under the current user name.
			for (ListSelectedRow listSelectedRow : selectrows) {
				map = buildMessageMap(listSelectedRow.getPrimaryKeyValue());
				imagenumber = (String) map.get("imagenumber");
				ImageServiceHelper.deleteImage(imagenumber, RequestContext.get().getUserName(), null);
			}
			// Clearing the selection and refreshing the view makes the list show the deletions and
			// leaves no removed row selected.
			list.clearSelection();
            getView().updateView();
		}
	}
	
	/**
	 * Loads the task_billimagemap row with this id and copies its fields into a map. The map
	 * serves both as the sync payload and as the source of billid and imagenumber. If no row
	 * matches, a tip is shown and an empty map is returned, so callers read null for every key.
	 */
	private Map<String, Object> buildMessageMap(Object primarykey) {
		Map<String, Object> map = new HashMap<String, Object>();
		QFilter filter1 = new QFilter("id", "=", primarykey);
		String selectfields = "billtype,billid,billnumber,imagenumber,imagestate,creator,creatororgid,createtime,modifier,modifytime";
		DynamicObject imagerecord = QueryServiceHelper.queryOne("task_billimagemap", selectfields, new QFilter[] { filter1 });
		if (imagerecord == null) {
			this.getView().showTipNotification(ResManager.loadKDString("所选影像记录不完整！",
					"ImageMaintainListPlugin_4",
					"ssc-task-formplugin",
					new Object[] {}));
			return map;
		}
		// String.valueOf turns a null billid into the text "null" rather than a null value.
		String billid = String.valueOf(imagerecord.get("billid"));
		// Fixed marker entry whose key and value are the same string; it travels in the JSON
		// payload.
		map.put("SynEasImageMap", "SynEasImageMap");
		map.put("billid", billid);
		map.put("billnumber", imagerecord.get("billnumber"));
		map.put("imagenumber", imagerecord.get("imagenumber"));
		map.put("imagestate", imagerecord.get("imagestate"));
		map.put("creator", imagerecord.get("creator"));
		map.put("createtime", imagerecord.get("createtime"));
		map.put("modifier", imagerecord.get("modifier"));
		map.put("modifytime", imagerecord.get("modifytime"));
		map.put("billtype", imagerecord.get("billtype"));
		map.put("creatororgid", imagerecord.get("creatororgid"));
		return map;
	}
}
