/*
 * Moves user documents from a source Elasticsearch cluster to the target one by scrolling the
 * source index and handing each hit to a batching write task manager. The constructor opens both
 * clients and starts the manager. main then creates the target index and starts the scroll, and
 * the listener's end callback releases all three resources through destroy.
 */
package com.nornezo.tool.es.radius;

import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsInit;
import com.nornezo.tool.es.EsOpType;
import com.nornezo.tool.es.EsSearchScrollListener;
import com.nornezo.tool.es.EsTaskManager;
import com.nornezo.tool.es.EsTool;

import java.io.IOException;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户数据迁移任务
 *
 * 从源ES批量读取所有测试用户的数据,写入目标ES
 */
public class EsUserMoveRunner {
    private static final Logger log = LoggerFactory.getLogger(EsUserMoveRunner.class);

    /**
     * Target client: the task manager writes through it, and createIndex and deleteUserData also
     * use it.
     */
    EsClient esClient = null;
    String srcIndex = "wasu-user";
    String index = "wasu-user";
    String typeUser = "user";
    int searchScrollSize = 2000;

    //写数据客户端
    EsTaskManager esManager = null;
    //读数据客户端
    EsClient esClientSrc = null;

    //读写是否处于同一个ES
    boolean isSameEs = false;



    public EsUserMoveRunner() {
        super();
        esClient = new EsClient("es.properties");
        esManager = EsTaskManager.build(esClient, "wasu-user", "user").setOpType(EsOpType.BATCH_INDEX).start();
        // Field initializers run before this body, so isSameEs is false here unless its
        // initializer is changed, and the source client comes from its own properties file.
        if (isSameEs){
            esClientSrc = esClient;
        }
        else {
            esClientSrc = new EsClient("esSrc.properties");
        }

    }

    public void createIndex() {
        try {
            // The IOException is only printed, so main still goes on to the scroll when index
            // creation fails.
            EsInit.creatIndex(esClient);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加测试用户数据
     */
    public void addTestUser(){
        AtomicLong count = new AtomicLong();
        EsSearchScrollListener listener = new EsSearchScrollListener() {
            @Override
            public boolean load(SearchHits hits) {
                for (SearchHit hit : hits.getHits()) {
                    Map<String, Object> map =hit.getSource();
                    count.incrementAndGet();
                    esManager.addTask( (String)map.get("username"), map, null);
                }

                //每累计5000条,等待写入任务管理器空闲
                boolean sleep = count.get() % 5000 ==0;
                while (sleep && esManager.isRunning()){
                    EsTool.sleep(500);
                }
                log.info("add task count:" + count.get());
                return true;
            }

            @Override
            public void end(long totalHits) {
                log.info("searchScroll totalHits:" + totalHits);
                // Once the scroll reports its total, this closes the manager and both clients.
                destroy();
            }
        };
        esClientSrc.searchScroll( srcIndex, typeUser, searchScrollSize, listener);

    }

    public void deleteUserData(){
        // The prompt is logged at error level. Only the token y, in either case, runs the delete;
        // any other token or closed input leaves the index untouched.
        log.error("confirm delete? enter 'y' to continue, else to stop");
        Scanner scanner = new Scanner(System.in);
        if (scanner.hasNext() && "y".equalsIgnoreCase(scanner.next())){
            esClient.deleteByQuerySync( index, typeUser, searchScrollSize);
        }
    }

    public void destroy(){
        if (esManager != null){esManager.destory();}
        if (esClient!=null) {esClient.destroy();}
        if (esClientSrc!=null) {esClientSrc.destroy();}
    }

    public static void main(String[] args) {
        EsUserMoveRunner runner = new EsUserMoveRunner();
        runner.createIndex();
        runner.addTestUser();
    }

}
