package channel

/**
 * The task TaskManager queues; SettingTask is the class, and its companion gives the priorities
 * (Task.getPriorityRead(), Task.getPriorityWrite()).
 */
typealias Task = SettingTask
